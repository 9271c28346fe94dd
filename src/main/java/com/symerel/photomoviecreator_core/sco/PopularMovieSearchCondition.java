package com.symerel.photomoviecreator_core.sco;

/**
 * Search popular movies object condition
 *
 */
public class PopularMovieSearchCondition extends ContentSearchCondition {

    /**
     * Criteria type starts as "" while service type and mode type start null, so readers must
     * handle both an empty and a null value.
     */
    private String mCriteriaType = "";

    private String mServiceType;

    private String mType;

    /**
     * Get criteria type
     * @return type (new/popular)
     */
    public String getCriteriaType() {
        return mCriteriaType;
    }
    
    /**
     * Set criteria type
     * @param criteriaType type (new/popular)
     */
    public void setCriteriaType(String criteriaType) {
         mCriteriaType = criteriaType;
    }

    /**
     * @return the mServiceType
     */
    public String getServiceType() {
        return mServiceType;
    }

    /**
     * @param serviceType the mServiceType to set
     */
    public void setServiceType(String serviceType) {
        mServiceType = serviceType;
    }
    /**
     * Set mode type
     * @param mType type (dna/camera)
     */
    public void setType(String mType) {
        this.mType = mType;
    }
    
    /**
     * Get mode type
     * @return type (dna/camera)
     */
    public String getType() {
        return mType;
    }

}
