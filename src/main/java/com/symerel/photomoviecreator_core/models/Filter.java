/*
 * Builds the grouping rules used to split a photo list into groups: each Type gives an SQL query
 * over the photos table, a value read from each cursor row, a test for whether two values share a
 * group, a display name, and a where clause that selects one group. A FilterSet holds an ordered
 * list of Types and forwards each call to the one at mCurrentFilterIndex, which nextFilter,
 * previousFilter and toFilter move within the list bounds. DateFilter steps through day, week,
 * month, quarter and year spans, AreaFilter through city, sub_admin, admin and country, and
 * AlbumFolderFilter wraps the album filter. The values passed to isSameGroup, getName and
 * getWhereClause are the ones getValue returns, so for date filters they are date_created strings
 * whose first ten characters read yyyy-MM-dd.
 */
package com.symerel.photomoviecreator_core.models;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.connection.DatabaseConnection;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * The filter of displaying photos or album.
 */
public class Filter {
	
	/**
	 * Doubles single quotes so the value can sit inside a quoted sql literal.
	 */
	private static String escapeSql(String value) {
		// The where-clause builders below wrap values in single quotes, so each embedded quote is
		// doubled, e.g. O'Hare becomes O''Hare; a null value comes back as null, and StringBuffer
		// then appends the text null between the quotes.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Base contract for one grouping rule; the defaults treat a group as a run of equal values
	 * with a single unit and no navigation, and subclasses override what they need.
	 */
	public abstract class Type {
		public static final int DATE_TYPE = 0;
		public static final int AREA_TYPE = 1;
		public static final int ALBUM_TYPE = 2;
		
		protected static final String DESC = " DESC";
		
		protected Context mContext;
		
		public abstract String getOrderBy();
		public abstract Object getValue(Cursor cursor);

		/**
		 * Default grouping is plain equality of the two values, so the query must order rows so
		 * that equal values are adjacent; a null minValue throws NullPointerException here.
		 */
		public boolean isSameGroup(Object minValue, Object maxValue) {
			boolean result;
			
			result = minValue.equals(maxValue);
			
			return result;
		}
		
		/**
		 * Default name is the group's first value itself, which assumes getValue returned a
		 * String.
		 */
		public String getName(Object minValue, Object maxValue) {
			return (String)minValue;
		}
		
		/**
		 * A null result means this rule has no where clause of its own; every concrete filter
		 * below overrides it.
		 */
		public String getWhereClause(Object minValue, Object maxValue) {
			return null;
		}
		
		/**
		 * Single rules have nowhere to move, so the navigation methods return this unchanged and
		 * getNumUnits reports one unit.
		 */
		public Type nextFilter() {
			return this;
		}
		
		public Type previousFilter() {
			return this;
		}
		
		public Type toFilter(int unit) {
			return this;
		}
		
		public int getNumUnits() {
			return 1;
		}

		/**
		 * Reads the column at DatabaseConnection.THUMBNAIL_COLUMN_INDEX, so it relies on the
		 * running query placing the thumbnail at that position.
		 */
		public String getThumb(Cursor cursor){
			return cursor.getString(DatabaseConnection.THUMBNAIL_COLUMN_INDEX);
			
		}
		
		public int getCurrentUnit() {
			return 0;
		}
		
		public String getFilterName() {
			return toString();
		}

        /**
         * Get the sql for querying photos.
         * @return sql
         */
		public abstract String getPhotoQuery();
	}
	
	/**
	 * Composite rule whose every query and grouping call goes to
	 * mFilters.get(mCurrentFilterIndex); the index must lie in range before any of them runs.
	 */
	public abstract class FilterSet extends Type {
		/**
		 * Replaced by createFilterSet, which each subclass constructor calls after setting
		 * mContext so the child filters receive the context.
		 */
		protected ArrayList<Type> mFilters = new ArrayList<Type>();
		protected int mCurrentFilterIndex = 0;
		
		public FilterSet() {
			
		}
		
		/**
		 * Must fill mFilters in order from the finest unit to the coarsest, since nextFilter and
		 * previousFilter walk the list by index.
		 */
		public abstract void createFilterSet();
		
		public String getOrderBy() {
			return mFilters.get(mCurrentFilterIndex).getOrderBy();
		}
		
		public Object getValue(Cursor cursor) {
			return mFilters.get(mCurrentFilterIndex).getValue(cursor);
		}

		public boolean isSameGroup(Object minValue, Object maxValue) {
			return mFilters.get(mCurrentFilterIndex).isSameGroup(minValue, maxValue);
		}
		
		public String getName(Object minValue, Object maxValue) {
			return mFilters.get(mCurrentFilterIndex).getName(minValue, maxValue);
		}
		
		public String getWhereClause(Object minValue, Object maxValue) {
			return mFilters.get(mCurrentFilterIndex).getWhereClause(minValue, maxValue);
		}
		
		public Type nextFilter() {
			// Stops at the last entry instead of wrapping, so calling this at the coarsest unit
			// leaves the index where it is.
			if(mCurrentFilterIndex < mFilters.size() - 1) {
				mCurrentFilterIndex++;
			}
			
			return this;
		}
		
		public Type previousFilter() {
			if(mCurrentFilterIndex > 0) {
				mCurrentFilterIndex--;
			}
			
			return this;
		}
		
		/**
		 * Clamps unit into 0 to size - 1, e.g. 20 on the 13-entry date list becomes 12 and -3
		 * becomes 0; with an empty list the upper clamp sets the index to -1.
		 */
		public Type toFilter(int unit) {
			mCurrentFilterIndex = unit;
			
			if(unit < 0) {
				mCurrentFilterIndex = 0;
			}
			
			if(unit >= mFilters.size()) {
				mCurrentFilterIndex = mFilters.size() - 1;
			}
			
			return this;
		}

		public int getNumUnits() {
			return mFilters.size();
		}
		
		public int getCurrentUnit() {
			return mCurrentFilterIndex;
		}
		
		public String getFilterName() {
			return mFilters.get(mCurrentFilterIndex).getFilterName();
		}
		
		public String getPhotoQuery() {
			return mFilters.get(mCurrentFilterIndex).getPhotoQuery();
		}
	}
	
	
	public class DateFilter extends FilterSet {
		
		/**
		 * The unit is stored as given without clamping, so it must be a valid index into the list
		 * createFilterSet builds (0 to 12 here).
		 */
		public DateFilter(Context context, int unit) {
			mContext = context;
			mCurrentFilterIndex = unit;
			createFilterSet();
		}
		
		/**
		 * Thirteen units from finest to coarsest: indexes 0 to 5 are day spans of 1 to 6 days, 6
		 * to 8 are week spans of 1 to 3 weeks, 9 is one month, 10 and 11 are the three- and
		 * six-month blocks, and 12 is one year.
		 */
		public void createFilterSet() {
			mFilters = new ArrayList<Type>();
			mFilters.add(new DayFilter(mContext, 0));
			mFilters.add(new DayFilter(mContext, 1));
			
			mFilters.add(new DayFilter(mContext, 2));
			mFilters.add(new DayFilter(mContext, 3));
			
			mFilters.add(new DayFilter(mContext, 4));
			mFilters.add(new DayFilter(mContext, 5));
			
			mFilters.add(new WeekFilter(mContext, 0));
			mFilters.add(new WeekFilter(mContext, 1));
			mFilters.add(new WeekFilter(mContext, 2));
			
			
			mFilters.add(new MonthFilter(mContext, 0));
			
			
			mFilters.add(new QuarterFilter(mContext, 0));
			mFilters.add(new QuarterFilter(mContext, 1));
			
			mFilters.add(new YearFilter(mContext, 0));
		}
	}

	/**
	 * Groups photos by a span of mDistance + 1 days and is the base for the other date filters,
	 * which inherit its query, ordering and getValue.
	 */
	public class DayFilter extends Type {
		/**
		 * Column positions here fix the cursor indexes: date_created is the fifth column, so
		 * DATE_CREATED_INDEX is 4.
		 */
		private static final String PROJECTION = "public_level, content, orientation, content_id, date_created, thumbnail_url, facebookId, facebookUrl";
		
		private static final int DATE_CREATED_INDEX = 4;
		
		protected int mDistance = 0;
		/**
		 * Reused across calls by this filter and its subclasses, so isSameGroup and getWhereClause
		 * overwrite its fields each time and an instance should not be shared between threads.
		 */
		protected Calendar mCalendar = new GregorianCalendar();
		
		
		public DayFilter() {
			mDistance = 0;
		}
		
		public DayFilter(Context context, int distance) {
			mContext = context;
			mDistance = distance;
		}
		
		public String getOrderBy() {
			StringBuffer orderBy = new StringBuffer();
			
			orderBy.append("date_created").append(DESC);
			
			return orderBy.toString();
		}
		
		public Object getValue(Cursor cursor) {		
			return cursor.getString(DATE_CREATED_INDEX);
		}

		/**
		 * Same group when the first day plus mDistance + 1 days is not before the later day. With
		 * distance 0 and min 2020-01-10, mCalendar becomes 2020-01-11, so max 2020-01-10 gives a
		 * positive compareTo and true, while max 2020-01-12 gives a negative one and false.
		 */
		public boolean isSameGroup(Object minValue, Object maxValue) {
			
			String strMinDay = (String) minValue;
			String strMaxDay = (String) maxValue;		
			Calendar mMaxCalendar = new GregorianCalendar();		
			
			// Only year, month and day are set, so both calendars keep the time of day they
			// already held, and day overflow rolls into the next month, e.g. 31 plus 2 in January
			// lands in February.
			mCalendar.set(Integer.parseInt(strMinDay.substring(0, 4)), Integer.parseInt(strMinDay.substring(5, 7)) - 1, Integer.parseInt(strMinDay.substring(8, 10)) + mDistance + 1);
			
			mMaxCalendar.set(Integer.parseInt(strMaxDay.substring(0, 4)), Integer.parseInt(strMaxDay.substring(5, 7)) - 1, Integer.parseInt(strMaxDay.substring(8, 10)));
			int mResult = mCalendar.compareTo(mMaxCalendar);
			
			return (0 <= mResult) ? true : false;
		}
		
		/**
		 * Passes group type 0 when both ends fall in the same month and 1 when the span crosses a
		 * month, leaving the wording to CommonUtils.getFilterName.
		 */
		public String getName(Object minValue, Object maxValue) {
			String minMonth =  ((String)minValue).substring(5, 7);
			String maxMonth =  ((String)maxValue).substring(5, 7);
			int groupType;
			
			if (minMonth.equals(maxMonth)) {
				groupType = 0;
			} else {
				groupType = 1;
			}
			
			return CommonUtils.getFilterName(mContext,minValue,maxValue,groupType);
		}
		
		/**
		 * Inclusive day range on the first ten characters, e.g. 2020-01-10 and 2020-01-12 give
		 * date(date_created) >= '2020-01-10' and date(date_created) <= '2020-01-12'.
		 */
		public String getWhereClause(Object minValue, Object maxValue) {
			String strMinDay = (String) minValue;
			String strMaxDay = (String) maxValue;		
			StringBuffer whereClause = new StringBuffer();		
			
			whereClause.append("date(date_created) >= '");
			whereClause.append(strMinDay.substring(0, 10));
			whereClause.append("' and  date(date_created) <= '");
			whereClause.append(strMaxDay.substring(0, 10));
			whereClause.append("'");	
			return whereClause.toString();
		}
		
		public String getFilterName() {
			String strDaytime;		
			
			// A single-day span (mDistance 0) uses string_175 and longer spans use string_142,
			// each after the count of days.
			if(mDistance > 0) {
				strDaytime = (mDistance + 1) + " " + mContext.getText(R.string.string_142);
			}else {
				strDaytime = (mDistance + 1) + " " + mContext.getText(R.string.string_175);
			}		
			return strDaytime;
		}

        @Override
        public String getPhotoQuery() {
            // The query orders newest first, matching getOrderBy, so a grouping pass sees each
            // date span as a consecutive run of rows.
            StringBuffer sql = new StringBuffer();
            sql.append("select ").append(PROJECTION);
            sql.append(" from photos ");
            sql.append(" order by date_created desc");
            return sql.toString();
        }
	}

    /**
     * The filter with 'week' unit.
     */
	public class WeekFilter extends DayFilter {
		public WeekFilter() {
			mDistance = 0;
		}
		
		public WeekFilter(Context context, int distance) {
			mContext = context;
			mDistance = distance;
		}
		
		/**
		 * Same group only within one calendar year, when the months are at most one apart and the
		 * later date's week of year is 0 to mDistance weeks after the earlier one, e.g. distance 1
		 * accepts weeks 10 and 11 but not 10 and 12.
		 */
		public boolean isSameGroup(Object minValue, Object maxValue) {
			String strMinDay = (String) minValue;
			String strMaxDay = (String) maxValue;
			int minYear = Integer.parseInt(strMinDay.substring(0, 4));
			int maxYear = Integer.parseInt(strMaxDay.substring(0, 4));
			boolean result = false;
			
			if(maxYear == minYear) {
				int minMonth = Integer.parseInt(strMinDay.substring(5, 7)) - 1;
				int maxMonth = Integer.parseInt(strMaxDay.substring(5, 7)) - 1;						
				
				mCalendar.set(minYear, minMonth,  Integer.parseInt(strMinDay.substring(8, 10)));
				// WEEK_OF_YEAR follows the calendar's locale settings for first day of week, so
				// week borders here can differ from the Monday-based weeks in getWhereClause.
				int minWeek = mCalendar.get(Calendar.WEEK_OF_YEAR);
				
				mCalendar.set(maxYear, maxMonth,  Integer.parseInt(strMaxDay.substring(8, 10)));
				int maxWeek = mCalendar.get(Calendar.WEEK_OF_YEAR);
				
				if(maxWeek - minWeek >= 0 && Math.abs(maxMonth - minMonth) >= 0 &&  Math.abs(maxMonth - minMonth) <= 1 && maxWeek - minWeek <= mDistance) {
					result = true;
				}
			}
						
			return result;
		}
	
		public String getWhereClause(Object minValue, Object maxValue) {
			String strMinDay = (String) minValue;
			String strMaxDay = (String) maxValue;
			String strMinWeek;
			String strMaxWeek;
			int minWeek;
			int maxWeek;
			
			mCalendar.set(Integer.parseInt(strMinDay.substring(0, 4)), Integer.parseInt(strMinDay.substring(5, 7)) - 1, Integer.parseInt(strMinDay.substring(8, 10)));
			// Computes the Monday-based week number that SQLite's %W returns: (DAY_OF_WEEK + 5) %
			// 7 counts days since Monday, e.g. Monday 2024-01-01 gives (1 + 6 - 0) / 7 = 1 and
			// Sunday 2023-01-01 gives (1 + 6 - 6) / 7 = 0.
			minWeek = (mCalendar.get(Calendar.DAY_OF_YEAR) + 6 - (mCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7) / 7;
			// Prefixing a zero and keeping the last two characters below pads the week to the two
			// digits %W yields, e.g. 7 becomes 07 and 12 stays 12, so the text comparison orders
			// correctly.
			strMinWeek = "0" + minWeek;		
			
			mCalendar.set(Integer.parseInt(strMaxDay.substring(0, 4)), Integer.parseInt(strMaxDay.substring(5, 7)) - 1, Integer.parseInt(strMaxDay.substring(8, 10)));
			maxWeek = (mCalendar.get(Calendar.DAY_OF_YEAR) + 6 - (mCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7) / 7;
			strMaxWeek = "0" + maxWeek;							
		
			StringBuffer whereClause = new StringBuffer();
			
			// Year bounds and week bounds are compared as separate ranges rather than as one
			// combined year-week value.
			whereClause.append("strftime(\"%Y\", date_created) >= '");
			whereClause.append(strMinDay.substring(0, 4));
			whereClause.append("' and strftime(\"%Y\", date_created) <= '");
			whereClause.append(strMaxDay.substring(0, 4));
			whereClause.append("' and strftime(\"%W\", date_created)  >= '");
			whereClause.append(strMinWeek.substring(strMinWeek.length() - 2, strMinWeek.length()));
			whereClause.append("' and strftime(\"%W\", date_created)  <= '");
			whereClause.append(strMaxWeek.substring(strMaxWeek.length() - 2, strMaxWeek.length()));		
			whereClause.append("'");	
			return whereClause.toString();
		}
		
		public String getFilterName() {
			String strWeektime;		
			
			if(mDistance > 0) {
				strWeektime = (mDistance + 1) + " " + mContext.getText(R.string.string_143);
			}else {
				strWeektime = (mDistance + 1) + " " + mContext.getText(R.string.string_176);
			}
			return strWeektime;
		}
	}

    /**
     * The filter with 'month' unit.
     */
	public class MonthFilter extends DayFilter {
		
		public MonthFilter() {
			mDistance = 0;
		}
		
		public MonthFilter(Context context, int distance) {
			mContext = context;
			mDistance = distance;
		}
		
		/**
		 * Same group when both dates share the year and the later month is 0 to mDistance months
		 * after the earlier, e.g. distance 0 accepts 2021-03 with 2021-03 only.
		 */
		public boolean isSameGroup(Object minValue, Object maxValue) {
			String strMinDay = (String) minValue;
			String strMaxDay = (String) maxValue;
			int minMonth;
			int maxMonth;
			boolean result = false;
			
			if(strMinDay.substring(0, 4).equals(strMaxDay.substring(0, 4))) {
				minMonth = Integer.parseInt(strMinDay.substring(5, 7));
				maxMonth = Integer.parseInt(strMaxDay.substring(5, 7));
				
				if(maxMonth - minMonth >= 0 && maxMonth - minMonth <= mDistance) {
					result = true;
				}
			}
						
			return result;
		}
		
		public String getName(Object minValue, Object maxValue) {		
			return CommonUtils.getFilterName(mContext,minValue,maxValue,2);		
		}
		
		/**
		 * Compares the yyyy-MM prefixes as text, which orders correctly because months are
		 * zero-padded in both the stored dates and %Y-%m.
		 */
		public String getWhereClause(Object minValue, Object maxValue) {
			String strMinDay = (String) minValue;
			String strMaxDay = (String) maxValue;	
			StringBuffer whereClause = new StringBuffer();
			
			whereClause.append("strftime(\"%Y-%m\", date_created) >= '");
			whereClause.append(strMinDay.substring(0, 7));
			whereClause.append("' and  strftime(\"%Y-%m\", date_created) <= '");
			whereClause.append(strMaxDay.subSequence(0, 7));
			whereClause.append("'");	
			return whereClause.toString();
		}
		
		
		public String getFilterName() {
			String strMonthtime;	
			
			if(mDistance > 0) {
				strMonthtime = (mDistance + 1) + " " + mContext.getText(R.string.string_144);
			}else {
				strMonthtime = (mDistance + 1) + " " + mContext.getText(R.string.string_177);
			}
			
			return strMonthtime;
		}
	}
	
    /**
     * The filter with 'quarter' unit.
     */
	public class QuarterFilter extends DayFilter {
		/**
		 * Block size is (mDistance + 1) * 3 months, so distance 0 groups by quarter and distance 1
		 * by half year.
		 */
		private final String[] QUATER_NAME_EN = {"Jan-Mar", "Apr-Jun", "Jul-Sep", "Oct-Dec"};
		private final String[] QUATER_NAME_JP = {"1\ufffd\ufffd-3\ufffd\ufffd", "4\ufffd\ufffd-6\ufffd\ufffd", "7\ufffd\ufffd-9\ufffd\ufffd","10\ufffd\ufffd-12\ufffd\ufffd"};
		/**
		 * First month of each three-month block, indexed by block number 0 to 3.
		 */
		private final String[] QUARTER_INIT_MONTH = {"01", "04", "07", "10"};
		
		public QuarterFilter() {
			mDistance = 0;
		}
		
		public QuarterFilter(Context context, int distance) {
			mContext = context;
			mDistance = distance;
		}
		
		public boolean isSameGroup(Object minValue, Object maxValue) {
			String strMinDay = (String) minValue;
			String strMaxDay = (String) maxValue;
			boolean result = false;;
			
			
			if(strMinDay.substring(0, 4).equals(strMaxDay.substring(0, 4))) {
				int minMonth = Integer.parseInt(strMinDay.substring(5, 7)) - 1;
				int maxMonth = Integer.parseInt(strMaxDay.substring(5, 7)) - 1;
				
				// Zero-based months divided by the block size give the block index, e.g. with
				// distance 0 May (4) and June (5) both give 1, while with distance 1 May gives 0
				// and August (7) gives 1.
				if(minMonth / ((mDistance + 1 ) * 3)  == maxMonth / ((mDistance + 1 ) * 3) ) {
					result = true;
				}
			}
						
			return result;
		}
		
		public String getName(Object minValue, Object maxValue) {
			// Three-month groups use the shared CommonUtils name with type 2, and any wider block
			// is named as a half year from the later date.
			return mDistance == 0 ?  CommonUtils.getFilterName(mContext,minValue,maxValue,2) :  getNameByHalfYear(minValue,maxValue) ;
		}
		
		private String getNameByHalfYear(Object minValue, Object maxValue) {
			StringBuffer name = new StringBuffer();
			
			String strMaxDay = (String)maxValue;
			
			int maxMonth = Integer.parseInt(strMaxDay.substring(5, 7));
			int year =  Integer.parseInt(strMaxDay.substring(0, 4));
			
			
			// Months 1 to 6 name the first half and 7 to 12 the second, followed by the year in
			// parentheses, e.g. 2021-09-xx yields the second-half text and (2021).
			if(maxMonth < 7) {
				name.append(mContext.getText(R.string.string_14_FirstHafl));
			}else {
				name.append(mContext.getText(R.string.string_14_EndHafl));
			}
			name.append("(").append(year).append(")");
			
			return name.toString();
		}
		
		/**
		 * Builds a month range label from the block start month: the earlier date's day is kept,
		 * its month is replaced by QUARTER_INIT_MONTH for its block, and the result is formatted
		 * twice by CommonUtils with formats 2 and 3.
		 */
		private String getNameByQuater(Object minValue){			
			String quarter;	
			int minMonth = Integer.parseInt(((String)minValue).substring(5, 7)) - 1;
			int minQuarter = minMonth / ((mDistance + 1 ) * 3);
			
			StringBuffer strName = new StringBuffer();	
			String mstrMinMonth;
			String mstrMaxMonth;
			String strMinDay = ((String)minValue).substring(0, 10);
			
			if(TextUtils.isEmpty(strMinDay)){
				return "";
			}

			// Needs exactly three dash-separated parts, otherwise an empty name is returned before
			// any array lookup.
			String[] temps = strMinDay.split("-");			
			if(temps == null || temps.length != 3){
				return "";
			}
			
			String subDay = temps[0] + "-" + QUARTER_INIT_MONTH[minQuarter] + "-" + temps[2];
					
			
			mstrMinMonth = CommonUtils.convertToSettingDateFormat(subDay , 2);
			mstrMaxMonth = CommonUtils.convertToSettingDateFormat(subDay , 3);
			
			strName.append(mstrMinMonth);	
			strName.append("-");	
			
			strName.append(mstrMaxMonth);				
			
			quarter = strName.toString();
			
			return quarter;	
		}
		
		/**
		 * Only the earlier date is used: it fixes the year and the block index, so a group must
		 * never span two blocks, which isSameGroup guarantees by requiring the same year and
		 * block.
		 */
		public String getWhereClause(Object minValue, Object maxValue) {
			String strMinDay = (String) minValue;
			int minMonth;
			
			minMonth = Integer.parseInt(strMinDay.substring(5, 7)) - 1;
			
			
			StringBuffer whereClause = new StringBuffer();
			
			whereClause.append("strftime(\"%Y\", date_created) = '");
			whereClause.append(strMinDay.substring(0, 4));
			// SQLite turns the month text into a number for the subtraction, and dividing two
			// integers truncates, matching the Java division. E.g. min 2021-08-xx with distance 0
			// gives (strftime("%m", date_created) - 1) / 3) = 2.
			whereClause.append("' and ((strftime(\"%m\", date_created) - 1) / ");
			whereClause.append((mDistance + 1) * 3);
			whereClause.append(") = ");
			whereClause.append(minMonth / ((mDistance + 1) * 3));
			
			return whereClause.toString();
		}
		
		public String getFilterName() {
			String strQuatertime;			
			
			
			// Distance 0 reads as three of string_144, distance 1 uses string_146 alone, and other
			// distances fall back to DayFilter's wording.
			if(mDistance == 0) {
				strQuatertime = 3 + " " + mContext.getText(R.string.string_144);
			}else if(mDistance == 1) {
				strQuatertime = String.valueOf(mContext.getText(R.string.string_146));
			}else {
				strQuatertime = super.getFilterName();
			}
			
			return strQuatertime;
		}
	}
	
	public class YearFilter extends DayFilter {
		public YearFilter() {
			mDistance = 0;
		}
		
		public YearFilter(Context context, int distance) {
			mContext = context;
			mDistance = distance;
		}
		
		/**
		 * Same group when the later year is 0 to mDistance years after the earlier; with distance
		 * 0 this means the same year.
		 */
		public boolean isSameGroup(Object minValue, Object maxValue) {
			
			String strMinDay = (String) minValue;
			String strMaxDay = (String) maxValue;			
			int minYear = Integer.parseInt(strMinDay.substring(0, 4));
			int maxYear = Integer.parseInt(strMaxDay.substring(0, 4));
			
			return ((maxYear - minYear) >= 0 && (maxYear - minYear)  <= mDistance) ? true : false;
		}
		
		/**
		 * A single year is named by itself, and a span by the first year, a fixed separator string
		 * and the last year.
		 */
		public String getName(Object minValue, Object maxValue) {

			String strMinYear = ((String)minValue).substring(0, 4);
			String strMaxYear = ((String)maxValue).substring(0, 4);
			
			StringBuffer strName = new StringBuffer(strMinYear);				
			
			if(!strMinYear.equals(strMaxYear)) {
				strName.append("\ufffd`").append(strMaxYear);
			}

			return strName.toString();
		}
		
		/**
		 * Inclusive range on the four-digit year text, e.g. 2019 and 2021 select every photo dated
		 * 2019 through 2021.
		 */
		public String getWhereClause(Object minValue, Object maxValue) {
			String strMinDay = (String) minValue;
			String strMaxDay = (String) maxValue;
			
			StringBuffer whereClause = new StringBuffer();
			
			whereClause.append("strftime(\"%Y\", date_created) >= '");
			whereClause.append(strMinDay.substring(0, 4));
			whereClause.append("' and strftime(\"%Y\", date_created) <= '");
			whereClause.append(strMaxDay.subSequence(0, 4));
			whereClause.append("'");
			
			
			return whereClause.toString();
		}
		
		public String getFilterName() {	
			return (mDistance + 1) + " " + mContext.getText(R.string.string_145);
		}
	}
	
	public class AreaFilter extends FilterSet {
		
		/**
		 * As with DateFilter, unit is used unchecked and must be 0 to 3 for the four area levels
		 * built below.
		 */
		public AreaFilter(Context context, int unit) {
			mContext = context;
			mCurrentFilterIndex = unit;
			createFilterSet();
		}
		
		/**
		 * Ordered from the narrowest area to the widest, so nextFilter widens the grouping; these
		 * filters are built without mContext because none of their methods reads it.
		 */
		public void createFilterSet() {
			mFilters = new ArrayList<Type>();
			mFilters.add(new CityFilter());
			mFilters.add(new SubAdminFilter());
			mFilters.add(new AdminFilter());
			mFilters.add(new CountryFilter());
		}
	}
	
	/**
	 * Groups by exact city text using Type's equality test and Type's getName, which returns the
	 * city value as the group name.
	 */
	public class CityFilter extends Type {
		private static final String PROJECTION = "public_level, city, country, admin, sub_admin, content, orientation, content_id, date_created, thumbnail_url, facebookId, facebookUrl";
		
		/**
		 * Points at city, the second column of PROJECTION; changing PROJECTION means updating this
		 * index.
		 */
		private static final int CITY_INDEX = 1;
		
		public CityFilter() {
			
		}
	
		public String getOrderBy() {
			return "city";
		}
		
		public Object getValue(Cursor cursor) {		
			
			return cursor.getString(CITY_INDEX);
			
		}
		
		
		public String getWhereClause(Object minValue, Object maxValue) {
			StringBuffer whereClause = new StringBuffer();
			
			// Only minValue matters, since every row in an equality-based group carries the same
			// city.
			whereClause.append("city").append(" = '").append(escapeSql((String) minValue)).append("'");
			
			return whereClause.toString();
		}
		
		public String getFilterName() {
			return "";
		}

        @Override
        public String getPhotoQuery() {
            StringBuffer sql = new StringBuffer();
            sql.append("select ").append(PROJECTION);
            sql.append(" from photos ");
            // Sorting by city first keeps each city's rows adjacent for the equality test, with
            // newest photos first inside each city.
            sql.append(" order by city, date_created desc ");
            return sql.toString();
        }
    }
	
	public class SubAdminFilter extends Type {
		private static final String PROJECTION = "public_level, content, city, country, admin, sub_admin, orientation, content_id, date_created, thumbnail_url, facebookId, facebookUrl";
		
		
		/**
		 * sub_admin is the sixth column of this PROJECTION, so it is read at index 5.
		 */
		private static final int SUB_ADMIN_INDEX = 5;
		
		public SubAdminFilter() {
			
		}
	
		public String getOrderBy() {
			return "sub_admin";
		}
		
		public Object getValue(Cursor cursor) {		
			
			return cursor.getString(SUB_ADMIN_INDEX);
			
		}
		
		
		public String getWhereClause(Object minValue, Object maxValue) {
			StringBuffer whereClause = new StringBuffer();
			
			whereClause.append("sub_admin").append(" = '").append(escapeSql((String) minValue)).append("'");
			
			return whereClause.toString();
		}
		
		public String getFilterName() {
			return "";
		}

        @Override
        public String getPhotoQuery() {
            StringBuffer sql = new StringBuffer();
            sql.append("select ").append(PROJECTION);
            sql.append(" from photos ");
            sql.append(" order by sub_admin, date_created desc ");
            return sql.toString();
        }
    }
	
	public class AdminFilter extends Type {
		private static final String PROJECTION = "public_level, content, city, country, admin, sub_admin, orientation, content_id, date_created, thumbnail_url, facebookId, facebookUrl";
		
		
		/**
		 * admin is the fifth column of this PROJECTION, so it is read at index 4.
		 */
		private static final int ADMIN_INDEX = 4;
		
		public AdminFilter() {
			
		}
	
		public String getOrderBy() {
			return "admin";
		}
		
		public Object getValue(Cursor cursor) {		
			
			return cursor.getString(ADMIN_INDEX);
			
		}
		
		
		public String getWhereClause(Object minValue, Object maxValue) {
			StringBuffer whereClause = new StringBuffer();
			
			whereClause.append("admin").append(" = '").append(escapeSql((String) minValue)).append("'");
			
			return whereClause.toString();
		}
		
		public String getFilterName() {
			return "";
		}

        @Override
        public String getPhotoQuery() {
            StringBuffer sql = new StringBuffer();
            sql.append("select ").append(PROJECTION);
            sql.append(" from photos ");
            sql.append(" order by admin, date_created desc ");
            return sql.toString();
        }
    }
	
	public class CountryFilter extends Type {
		private static final String PROJECTION = "public_level, content, city, country, admin, sub_admin, orientation, content_id, date_created, thumbnail_url, facebookId, facebookUrl";
		
		
		/**
		 * country is the fourth column of this PROJECTION, so it is read at index 3.
		 */
		private static final int COUNTRY_INDEX = 3;
		
		public CountryFilter() {
			
		}
	
		public String getOrderBy() {
			return "country";
		}
		
		public Object getValue(Cursor cursor) {		
			
			return cursor.getString(COUNTRY_INDEX);
			
		}
		
		
		public String getWhereClause(Object minValue, Object maxValue) {
			StringBuffer whereClause = new StringBuffer();
			
			whereClause.append("country").append(" = '").append(escapeSql((String) minValue)).append("'");
			
			return whereClause.toString();
		}
		
		public String getFilterName() {
			return "";
		}

        @Override
        public String getPhotoQuery() {
            StringBuffer sql = new StringBuffer();
            sql.append("select ").append(PROJECTION);
            sql.append(" from photos ");
            sql.append(" order by country, date_created desc ");
            return sql.toString();
        }
    }
	
	public class AlbumFilter extends Type {
		/**
		 * Cursor rows carry the album title at index 0 and the album id at index 2, matching the
		 * two index constants.
		 */
		private static final String PROJECTION = "a.title, p.public_level, p.album_id, p.content, p.orientation, p.content_id, p.date_created, p.thumbnail_url, p.facebookId, p.facebookUrl";
		
		private static final int ALBUM_TITLE_INDEX = 0;
		private static final int ALBUM_ID_INDEX = 2;
		
		/**
		 * Maps album id to title, filled by getValue and read by getName, so names exist only for
		 * albums whose rows have already been read.
		 */
		private HashMap<String, String> mAlbumInfo = new HashMap<String, String>();
		public AlbumFilter(Context context) {
			mContext = context;
		}
		
		
		public String getOrderBy() {
			return "album_id";
		}
		
		public Object getValue(Cursor cursor) {		
			String albumId = cursor.getString(ALBUM_ID_INDEX);
			
			// Keeps the first title seen for an id; later rows for the same album leave the entry
			// untouched.
			if(!mAlbumInfo.containsKey(albumId)) {
				mAlbumInfo.put(albumId, cursor.getString(ALBUM_TITLE_INDEX));
			}
			
			return albumId;
			
		}
		
		public String getWhereClause(Object minValue, Object maxValue) {
			StringBuffer whereClause = new StringBuffer();
			
			whereClause.append("album_id").append(" = '").append(escapeSql((String) minValue)).append("'");
			
			return whereClause.toString();
		}
		
		
		/**
		 * Looks up the title cached for the group's album id and returns null for an id that
		 * getValue has not yet seen.
		 */
		public String getName(Object minValue, Object maxValue) {
			return mAlbumInfo.get(minValue);
		}
		
		public String getFilterName() {
			return "";
		}

        @Override
        public String getPhotoQuery() {
            StringBuffer sql = new StringBuffer();
            sql.append("select ").append(PROJECTION);
            sql.append(" from albums a, photos p ");
            sql.append(" where a.content_id = p.album_id  ");
            // The join keeps only photos whose album_id matches an album, and ordering by title
            // then content_id keeps each album's rows adjacent even when two albums share a title.
            sql.append(" order by a.title, a.content_id, p.date_created desc  ");
            return sql.toString();
        }
    }

	public class AlbumFolderFilter extends FilterSet {
		
		/**
		 * The list holds only AlbumFilter at index 0, so unit must be 0 for the forwarded calls to
		 * find a filter.
		 */
		public AlbumFolderFilter(Context context, int unit) {
			mContext = context;
			mCurrentFilterIndex = unit;
			createFilterSet();
		}
		
		public void createFilterSet() {
			mFilters = new ArrayList<Type>();
			mFilters.add(new AlbumFilter(mContext));
					
		}
	}
	
}
