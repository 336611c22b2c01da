/*
 * Carries one set of stored measurement results (a check code, a length, a start time string, and
 * SpO2 and pulse-rate int arrays) and lets Android pass it through a Parcel.
 * CommunicateCallback.onSuccess delivers it. The Parcel constructor reads the five fields in
 * exactly the order writeToParcel writes them, so a field added to one must go to the same
 * position in the other.
 */
package com.valberia.cms50s.code.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 存储数据结果
 */
public class ResultData implements Parcelable {

    private String checkCode;

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    /**
     * Set on its own; nothing here ties it to the sizes of the two arrays.
     */
    private int length;

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    private String startTime;

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    private int[] spo2Data;

    /**
     * Returns the held array itself, so edits by the caller change this object.
     */
    public int[] getSpo2Data() {
        return spo2Data;
    }

    public void setSpo2Data(int[] spo2Data) {
        this.spo2Data = spo2Data;
    }

    private int[] prData;

    public int[] getPrData() {
        return prData;
    }

    public void setPrData(int[] prData) {
        this.prData = prData;
    }

    public ResultData(Parcel in) {
        checkCode = in.readString();
        length = in.readInt();
        startTime = in.readString();
        spo2Data = in.createIntArray();
        prData = in.createIntArray();
    }

    public ResultData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(checkCode);
        dest.writeInt(length);
        dest.writeString(startTime);
        dest.writeIntArray(spo2Data);
        dest.writeIntArray(prData);
    }

    public static final Creator<ResultData> CREATOR = new Creator<ResultData>() {
        @Override
        public ResultData createFromParcel(Parcel in) {
            return new ResultData(in);
        }

        @Override
        public ResultData[] newArray(int size) {
            return new ResultData[size];
        }
    };
}
