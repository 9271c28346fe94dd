/*
 * Shows theme templates grouped by category and hands the chosen one to EditTheme02Activity.
 * ListTemplateParser fills mTemplates and a category map, which parseCategoriesToListIndexes
 * flattens into mIndexes: one entry per list row, -1 for a category header, otherwise an index
 * into mTemplates. The row whose template id matches the incoming one is preselected and given the
 * incoming bgm_uri. Results from EditTheme02Activity are passed straight back to the caller with
 * the same result code, and the activity then finishes.
 */
package com.symerel.photomoviecreator_core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.adapter.EditThemeAdapter;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.ArrayListTemplateData;
import com.symerel.photomoviecreator_core.models.Template;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.xmlparser.ListTemplateParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class EditTheme01Activity extends BaseActivity
{
    private static final String TAG = "[Edit Theme 01]"; 
    
    private ArrayList<Template> mTemplates = new ArrayList<Template>();
    /**
     * Row-to-template map: entry i is -1 for a category header row, otherwise the index into
     * mTemplates shown at row i.
     */
    private ArrayList<Integer> mIndexes = new ArrayList<Integer>();
    private EditThemeAdapter mAdapter;
    /**
     * A list row position, not a template index; -1 when no row matches the incoming template id.
     */
    private int mPositionSelected = -1;
    private boolean mIsChangeBGM = false;
    private boolean          mIsUploadedMovie = false;

    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        PlayerActivity.mIsFromEditMode = true;
        final Intent intent = getIntent();
        final String templateId = intent.getStringExtra("template id");
        final String urlBGM = intent.getStringExtra("bgm_uri");
        mIsUploadedMovie = intent.getBooleanExtra("movie_uploaded", false);
        
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_theme_01);
        final ListView listView = (ListView) findViewById(R.id.edittheme_list);

        try
        {
            String languageCode = getResources().getConfiguration().locale.getLanguage();
            // The device language selects the text the parser reads; a parse failure lands in the
            // catch block and leaves the list without an adapter.
            HashMap<String, String> categories = ListTemplateParser.getListTemplates(getBaseContext(), "PCTX", mTemplates, languageCode);
            parseCategoriesToListIndexes(categories);

            final ArrayListTemplateData listdata = new ArrayListTemplateData();
            listdata.setContent(mTemplates);

            // One thumbnail path per template, empty unless some row refers to that template.
            ArrayList<String> localPaths = new ArrayList<String>();
            for (int i = 0; i < mTemplates.size(); i++)
            {
                localPaths.add("");
            }

            // There is no break, so if a template appears under several categories, the last
            // matching row becomes the selection.
            for (int i = 0; i < mIndexes.size(); i++)
            {
                int index = mIndexes.get(i);
                
                if (index >= 0)
                {
                    Template template = mTemplates.get(index);
                    localPaths.set(index, "Thumbnail/small/" + template.getThumbnail());
                    
                    if (TextUtils.equals(template.getId(), templateId))
                    {
                        mPositionSelected = i;
                    }
                }
            }
            
            if (mPositionSelected >= 0)
            {
                int index = mIndexes.get(mPositionSelected);
                if (index >= 0)
                {
                    // Only the preselected template receives the incoming BGM URL.
                    mTemplates.get(index).setBGMEmbededPath(urlBGM);
                }
            }
            
            mAdapter = new EditThemeAdapter(getBaseContext(), listdata, localPaths, mIndexes);
            mAdapter.setPositionSelected(mPositionSelected);
            listView.setAdapter(mAdapter);
            listView.setDividerHeight(0);
            listView.setSelection(mPositionSelected);
        }
        catch (UnexpectedException e)
        {
            // Only the error toast is shown; the click listener below is still attached.
            showToastMessage(R.string.MSGC_002);
        }

        listView.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                // Header rows (-1) do nothing when clicked.
                if (mIndexes.get(pos) >= 0)
                {
                    int index = mIndexes.get(pos);
                    Intent intent = new Intent(EditTheme01Activity.this,
                            EditTheme02Activity.class);
                    boolean isConfirmSaveTimeLine = false;
                    
                    // Choosing a row other than the current one asks EditTheme02Activity to
                    // confirm saving the current timeline.
                    if (pos != mPositionSelected)
                    {
                        isConfirmSaveTimeLine = true;
                    }

                    intent.putExtra("template", (Serializable) mTemplates
                            .get(index));
                    intent.putExtra("save current timeline",
                            isConfirmSaveTimeLine);

                    intent.putExtra("movie_uploaded", mIsUploadedMovie);
                    // onActivityResult switches on the result code only, so this request code is
                    // not checked there.
                    startActivityForResult(intent, 5);
                }
            }
        });
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event)
    {

        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {

            switch (event.getKeyCode())
            {

            case KeyEvent.KEYCODE_BACK: {

                // When a BGM change was recorded, result code 123 with the flag is set before
                // super handles the back key.
                if (mIsChangeBGM) {

                    Intent intent = new Intent(getBaseContext(), PlayerActivity.class);
                    intent.putExtra("isChangeMovieBGMExtra", mIsChangeBGM);

                    setResult(123, intent);

                }

                break;

            }

            default:

                break;

            }

        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Dispatches on the result code alone and does not call super.
        switch (resultCode)
        {
        case RESULT_OK:
        {
        	CommonUtils.logError(TAG, "[onActivityResult]-RESULT_OK");
            // RESULT_OK forwards the edited template and its save flag unchanged to the caller.
            Template templateEdit = (Template) data.getSerializableExtra("template");
            boolean isSaveCurrentTemplate = data.getBooleanExtra("save current timeline", false);

            Intent intent = new Intent(getBaseContext(), PlayerActivity.class);
            intent.putExtra("template", templateEdit);
            intent.putExtra("save current timeline", isSaveCurrentTemplate);

            setResult(RESULT_OK, intent);

            finish();
            break;
        }

        case 123:
        {

            // Result 123 carries only the BGM change flag, which is latched into mIsChangeBGM.
            boolean isChangeBGM = data.getBooleanExtra("isChangeMovieBGMExtra", false);
            
            if (!mIsChangeBGM && isChangeBGM)
            {
                mIsChangeBGM = true;
            }
            
            CommonUtils.logDebug(TAG, "[onActivityResult] isChangeBGM = " + isChangeBGM);

            final Intent intent = new Intent(getBaseContext(), PlayerActivity.class);
            isChangeBGM = data.getBooleanExtra("isChangeMovieBGMExtra", false);
            // This save flag comes from the intent that launched this activity, not from the
            // returned data.
            boolean isSaveTimeline = getIntent().getBooleanExtra("save current timeline", false);
            intent.putExtra("isChangeMovieBGMExtra", isChangeBGM);
            intent.putExtra("save current timeline", isSaveTimeline);
            setResult(123, intent);
            finish();
            break;

        }

        default:
            break;
        }

    }

    /**
     * Sorted category keys each produce a -1 header followed by that category's comma-separated
     * template indices. Example: {"A": "0,2", "B": "1"} gives [-1, 0, 2, -1, 1].
     */
    private void parseCategoriesToListIndexes(HashMap<String, String> categories)
    {
        Object[] keys = categories.keySet().toArray();

        Arrays.sort(keys);

        for (int i = 0; i < keys.length; i++)
        {
            mIndexes.add(-1);

            String value = categories.get(keys[i]);
            int pos = value.indexOf(",");
            // For "0,2" the comma is at 1, so 0 is added and "2" remains, which has no comma and
            // ends the loop.
            while (pos > 0)
            {
                int indexOfTemplate = Integer.valueOf(value.substring(0, pos));
                mIndexes.add(indexOfTemplate);

                value = value.substring(pos + 1);
                pos = value.indexOf(",");
            }

            // Adds the piece after the last comma, or the whole value when it has no comma; an
            // empty value adds only the header.
            if (!TextUtils.isEmpty(value))
            {
                mIndexes.add(Integer.valueOf(value));
            }
        }
    }

    @Override
    void releaseMemory()
    {
        
    }
}
