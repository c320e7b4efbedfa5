/*
 * A mutable bean with no logic: each field has a plain getter and setter, and nothing is
 * validated. Every field starts null except callingPlan, which starts at zero. All values are
 * strings except the calling plan, which is held as a short.
 */
package com.quanora.dil.communication.payload;

/**
 * Manufacturing data of a device (GET_MANUFACTURING_DATA)
 */
public class ManufacturingData {

    private String modelNumber;
    private String serialNumber;
    private String hwVersionNumber;
    private String armFwVersion;
    /**
     * Values up to 32767 fit; the default 0 cannot be told apart from a plan that was never set.
     */
    private short callingPlan;
    private String modemMfg;
    private String modemModel;
    private String modemFwRevision;
    private String modemJava;
    /**
     * IMEI, IMSI and phone number are kept as the strings given, with no format check.
     */
    private String imei;
    private String imsi;
    private String phoneNumber;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getHwVersionNumber() {
        return hwVersionNumber;
    }

    public void setHwVersionNumber(String hwVersionNumber) {
        this.hwVersionNumber = hwVersionNumber;
    }

    public String getArmFwVersion() {
        return armFwVersion;
    }

    /**
     * The setter is named setArmFwVersionNumber while its getter is getArmFwVersion, so JavaBeans
     * introspection pairs neither: it sees armFwVersion as read-only and armFwVersionNumber as
     * write-only.
     */
    public void setArmFwVersionNumber(String armFwVersion) {
        this.armFwVersion = armFwVersion;
    }

    public short getCallingPlan() {
        return callingPlan;
    }

    public void setCallingPlan(short callingPlan) {
        this.callingPlan = callingPlan;
    }

    public String getModemMfg() {
        return modemMfg;
    }

    public void setModemMfg(String modemMfg) {
        this.modemMfg = modemMfg;
    }

    public String getModemModel() {
        return modemModel;
    }

    public void setModemModel(String modemModel) {
        this.modemModel = modemModel;
    }

    public String getModemFwRevision() {
        return modemFwRevision;
    }

    public void setModemFwRevision(String modemFwRevision) {
        this.modemFwRevision = modemFwRevision;
    }

    public String getModemJava() {
        return modemJava;
    }

    public void setModemJava(String modemJava) {
        this.modemJava = modemJava;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

}
