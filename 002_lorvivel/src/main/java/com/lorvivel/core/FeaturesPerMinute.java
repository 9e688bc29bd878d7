package com.lorvivel.core;

import java.util.List;

/**
 * Mutable record of one minute's features. Through FeatureRecord, only the ar*, last*, geolog* and
 * router state/age fields are exposed.
 */
public class FeaturesPerMinute  implements FeatureRecord{

    /**
     * This is the value FeatureRecord.getTimestamp reports. mobileTimestamp is a separate field,
     * set independently.
     */
    private long timestamp;
    private int date;

    private long mobileTimestamp;
    private int diffFromPrevious;

    private String phoneFeature;
    private String arFeature;
    /**
     * Stored as given, so later changes to the list show through.
     */
    private List<SubActivity> subActivityList;


    private String arLast;
    private String arState;
    private int arAge;

    /**
     * Boxed so an absent value stays null instead of reading as 0.
     */
    private Double latFeature;
    private Double lonFeature;
    private Double locationFeatureAccuracy;
    private long locationFeatureTimestamp;

    private Double lastLat;
    private Double lastLon;
    private String geologState;
    private int geologAge;

    private String commuteDetectorState;

    private String macAddressFeature;
    private String btMacAddressFeature;

    private String networkFeature;
    private String lastMac;
    private String lastNetwork;
    private String routerStateType;
    /**
     * routerTimestamp and the visit* fields have setters only; within this class only toString
     * reads them.
     */
    private long routerTimestamp;
    private int routerAge;

    private String visitStateType;
    private int visitAge;
    private Double visitLatFeature;
    private Double visitLonFeature;
    private Double visitLocationFeatureAccuracy;


    /**
     * Unlike the boxed coordinates, these default to false and 0.0 when never set.
     */
    private boolean triggered;
    private boolean charged;
    private double confidence;
    private String result;



    public long getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }
    public int getDate() {
        return date;
    }
    public void setDate(int date) {
        this.date = date;
    }
    public long getMobileTimestamp() {
        return mobileTimestamp;
    }
    public void setMobileTimestamp(long mobileTimestamp) {
        this.mobileTimestamp = mobileTimestamp;
    }
    public int getDiffFromPrevious() {
        return diffFromPrevious;
    }
    public void setDiffFromPrevious(int diffFromPrevious) {
        this.diffFromPrevious = diffFromPrevious;
    }
    public String getPhoneFeature() {
        return phoneFeature;
    }
    public void setPhoneFeature(String phoneFeature) {
        this.phoneFeature = phoneFeature;
    }
    public String getArFeature() {
        return arFeature;
    }
    public void setArFeature(String arFeature) {
        this.arFeature = arFeature;
    }


    public List<SubActivity> getSubActivityList() {
        return subActivityList;
    }

    public void setSubActivityList(List<SubActivity> subActivityList) {
        this.subActivityList = subActivityList;
    }

    public String getArLast() {
        return arLast;
    }
    public void setArLast(String arLast) {
        this.arLast = arLast;
    }
    public String getArState() {
        return arState;
    }
    public void setArState(String arState) {
        this.arState = arState;
    }
    public int getArAge() {
        return arAge;
    }

    public void setArAge(int arAge) {
        this.arAge = arAge;
    }

    public Double getLatFeature() {
        return latFeature;
    }

    public void setLatFeature(Double latFeature) {
        this.latFeature = latFeature;
    }

    public Double getLonFeature() {
        return lonFeature;
    }

    public void setLonFeature(Double lonFeature) {
        this.lonFeature = lonFeature;
    }

    public Double getLocationFeatureAccuracy() {
        return locationFeatureAccuracy;
    }

    public void setLocationFeatureAccuracy(Double locationFeatureAccuracy) {
        this.locationFeatureAccuracy = locationFeatureAccuracy;
    }

    public long getLocationFeatureTimestamp() {
        return locationFeatureTimestamp;
    }

    public void setLocationFeatureTimestamp(long locationFeatureTimestamp) {
        this.locationFeatureTimestamp = locationFeatureTimestamp;
    }

    public Double getLastLat() {
        return lastLat;
    }

    public void setLastLat(Double lastLat) {
        this.lastLat = lastLat;
    }

    public Double getLastLon() {
        return lastLon;
    }

    public void setLastLon(Double lastLon) {
        this.lastLon = lastLon;
    }

    public String getGeologState() {
        return geologState;
    }

    public void setGeologState(String geologState) {
        this.geologState = geologState;
    }

    public int getGeologAge() {
        return geologAge;
    }

    public void setGeologAge(int geologAge) {
        this.geologAge = geologAge;
    }

    public String getCommuteDetectorState() {
        return commuteDetectorState;
    }

    public void setCommuteDetectorState(String commuteDetectorState) {
        this.commuteDetectorState = commuteDetectorState;
    }

    public String getMacAddressFeature() {
        return macAddressFeature;
    }

    public void setMacAddressFeature(String macAddressFeature) {
        this.macAddressFeature = macAddressFeature;
    }

    public String getBtMacAddressFeature() {
        return btMacAddressFeature;
    }

    public void setBtMacAddressFeature(String btMacAddressFeature) {
        this.btMacAddressFeature = btMacAddressFeature;
    }

    public String getNetworkFeature() {
        return networkFeature;
    }

    public void setNetworkFeature(String networkFeature) {
        this.networkFeature = networkFeature;
    }

    public String getLastMac() {
        return lastMac;
    }

    public void setLastMac(String lastMac) {
        this.lastMac = lastMac;
    }

    public String getLastNetwork() {
        return lastNetwork;
    }

    public void setLastNetwork(String lastNetwork) {
        this.lastNetwork = lastNetwork;
    }

    public String getRouterStateType() {
        return routerStateType;
    }

    public void setRouterStateType(String routerStateType) {
        this.routerStateType = routerStateType;
    }

    public int getRouterAge() {
        return routerAge;
    }

    public void setRouterAge(int routerAge) {
        this.routerAge = routerAge;
    }

    public boolean isTriggered() {
        return triggered;
    }
    public void setTriggered(boolean triggered) {
        this.triggered = triggered;
    }
    public boolean isCharged() {
        return charged;
    }

    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    public void setCharged(boolean charged) {
        this.charged = charged;
    }
    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setRouterTimestamp(final long timestamp){
        this.routerTimestamp = timestamp;
    }

    public void setVisitStateType(final String visitStateType){
        this.visitStateType = visitStateType;
    }

    public void setVisitAge(final int visitAge){
        this.visitAge = visitAge;
    }
    public void setVisitLatFeature(final Double visitLatFeature){
        this.visitLatFeature = visitLatFeature;
    }
    public void setVisitLonFeature(final Double visitLonFeature){
        this.visitLonFeature = visitLonFeature;
    }
    public void setVisitLocationFeatureAccuracy(final Double visitLocationFeatureAccuracy){
        this.visitLocationFeatureAccuracy = visitLocationFeatureAccuracy;
    }


    /**
     * Covers every field except extraInfo. String fields are wrapped in quotes, so an unset one
     * prints as 'null'.
     */
    @Override
    public String toString() {
        return "FeaturesPerMinute{" +
                "timestamp=" + timestamp +
                ", date=" + date +
                ", mobileTimestamp=" + mobileTimestamp +
                ", diffFromPrevious=" + diffFromPrevious +
                ", phoneFeature='" + phoneFeature + '\'' +
                ", arFeature='" + arFeature + '\'' +
                ", subActivityList=" + subActivityList +
                ", arLast='" + arLast + '\'' +
                ", arState='" + arState + '\'' +
                ", arAge=" + arAge +
                ", latFeature=" + latFeature +
                ", lonFeature=" + lonFeature +
                ", locationFeatureAccuracy=" + locationFeatureAccuracy +
                ", locationFeatureTimestamp=" + locationFeatureTimestamp +
                ", lastLat=" + lastLat +
                ", lastLon=" + lastLon +
                ", geologState='" + geologState + '\'' +
                ", geologAge=" + geologAge +
                ", commuteDetectorState='" + commuteDetectorState + '\'' +
                ", macAddressFeature='" + macAddressFeature + '\'' +
                ", btMacAddressFeature='" + btMacAddressFeature + '\'' +
                ", networkFeature='" + networkFeature + '\'' +
                ", lastMac='" + lastMac + '\'' +
                ", lastNetwork='" + lastNetwork + '\'' +
                ", routerStateType='" + routerStateType + '\'' +
                ", routerTimestamp=" + routerTimestamp +
                ", routerAge=" + routerAge +
                ", visitStateType='" + visitStateType + '\'' +
                ", visitAge=" + visitAge +
                ", visitLatFeature=" + visitLatFeature +
                ", visitLonFeature=" + visitLonFeature +
                ", visitLocationFeatureAccuracy=" + visitLocationFeatureAccuracy +
                ", isTriggered=" + triggered +
                ", isCharged=" + charged +
                ", confidence=" + confidence +
                ", result='" + result + '\'' +
                '}';
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(final String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Not part of toString or FeatureRecord.
     */
    private String extraInfo;
}
