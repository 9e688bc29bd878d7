package com.lorvivel.ratatouille;

/**
 * A user node (place or device) as the recognizer sees it, built from the user's stored nodes.
 */
public class Node {

    private String nodeId;
    private String name;
    private String deviceName;
    private String nodeType;
    private String macAddress;
    private String ipAddress;
    private String label;
    private Double latitude;
    private Double longitude;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
