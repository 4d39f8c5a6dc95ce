/*
 * Holds usage and quality figures for one server, such as bytes moved, session duration, latency,
 * speed, uptime and reliability, and can be passed between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the twelve fields in exactly the same order
 * and with the same types, because a Parcel stores values without names. Adding a field means
 * changing both in step.
 */
package com.taldelio.app.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * 服务器统计信息模型
 */
public class ServerStats implements Parcelable {
    
    private String id;
    private String serverId;
    private Date date;
    private long bytesIn;
    private long bytesOut;
    private int duration;
    private int avgLatency;
    private double speed;
    private long lastUpdate;
    private long uptime;
    private int latency;
    private double reliability;
    
    /**
     * A new instance is dated at creation; the other fields start at null or 0.
     */
    public ServerStats() {
        this.date = new Date();
    }
    
    protected ServerStats(Parcel in) {
        id = in.readString();
        serverId = in.readString();
        // Rebuilds the date from milliseconds, so a null date sent by writeToParcel arrives as a
        // Date at 0 milliseconds, not as null.
        date = new Date(in.readLong());
        bytesIn = in.readLong();
        bytesOut = in.readLong();
        duration = in.readInt();
        avgLatency = in.readInt();
        speed = in.readDouble();
        lastUpdate = in.readLong();
        uptime = in.readLong();
        latency = in.readInt();
        reliability = in.readDouble();
    }
    
    /**
     * Android uses this static field to rebuild instances from a Parcel, and newArray to allocate
     * typed arrays of them.
     */
    public static final Creator<ServerStats> CREATOR = new Creator<ServerStats>() {
        @Override
        public ServerStats createFromParcel(Parcel in) {
            return new ServerStats(in);
        }
        
        @Override
        public ServerStats[] newArray(int size) {
            return new ServerStats[size];
        }
    };
    
    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the Parcel.
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so id and serverId may be null and come back null from
        // readString.
        dest.writeString(id);
        dest.writeString(serverId);
        // The date is sent as a long of milliseconds; null becomes 0 because writeLong cannot
        // carry a null.
        dest.writeLong(date != null ? date.getTime() : 0);
        dest.writeLong(bytesIn);
        dest.writeLong(bytesOut);
        dest.writeInt(duration);
        dest.writeInt(avgLatency);
        dest.writeDouble(speed);
        dest.writeLong(lastUpdate);
        dest.writeLong(uptime);
        dest.writeInt(latency);
        dest.writeDouble(reliability);
    }
    
    // Getters and Setters
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public String getServerId() {
        return serverId;
    }
    
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
    
    public Date getDate() {
        return date;
    }
    
    public void setDate(Date date) {
        this.date = date;
    }
    
    public long getBytesIn() {
        return bytesIn;
    }
    
    public void setBytesIn(long bytesIn) {
        this.bytesIn = bytesIn;
    }
    
    public long getBytesOut() {
        return bytesOut;
    }
    
    public void setBytesOut(long bytesOut) {
        this.bytesOut = bytesOut;
    }
    
    public int getDuration() {
        return duration;
    }
    
    public void setDuration(int duration) {
        this.duration = duration;
    }
    
    public int getAvgLatency() {
        return avgLatency;
    }
    
    public void setAvgLatency(int avgLatency) {
        this.avgLatency = avgLatency;
    }
    
    public double getSpeed() {
        return speed;
    }
    
    public void setSpeed(double speed) {
        this.speed = speed;
    }
    
    public long getLastUpdate() {
        return lastUpdate;
    }
    
    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
    
    public long getUptime() {
        return uptime;
    }
    
    public void setUptime(long uptime) {
        this.uptime = uptime;
    }
    
    public int getLatency() {
        return latency;
    }
    
    public void setLatency(int latency) {
        this.latency = latency;
    }
    
    public double getReliability() {
        return reliability;
    }
    
    public void setReliability(double reliability) {
        this.reliability = reliability;
    }
}
