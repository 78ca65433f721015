package com.mellelia.jackpot.notification;

/**
 * 保存された通知データ(発火時刻はJSTの曜日・時・分・秒)
 */
public class NotificationData {
    private String mTitle;
    private String mMessage;
    private boolean mIsRepeat;
    private int mDayOfWeek;
    private int mHour;
    private int mMinutes;
    private int mSecond;
    private String mSoundName;
    private String mAttachmentName;
    private String mUserInfo;
    private int mSummaryNotificationId = -1;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public boolean isRepeat() {
        return mIsRepeat;
    }

    public void setIsRepeat(boolean isRepeat) {
        mIsRepeat = isRepeat;
    }

    public int getDayOfWeek() {
        return mDayOfWeek;
    }

    public void setDayOfWeek(int dayOfWeek) {
        mDayOfWeek = dayOfWeek;
    }

    public int getHour() {
        return mHour;
    }

    public void setHour(int hour) {
        mHour = hour;
    }

    public int getMinutes() {
        return mMinutes;
    }

    public void setMinutes(int minutes) {
        mMinutes = minutes;
    }

    public int getSecond() {
        return mSecond;
    }

    public void setSecond(int second) {
        mSecond = second;
    }

    public String getSoundName() {
        return mSoundName;
    }

    public void setSoundName(String soundName) {
        mSoundName = soundName;
    }

    public String getAttachmentName() {
        return mAttachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        mAttachmentName = attachmentName;
    }

    public String getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(String userInfo) {
        mUserInfo = userInfo;
    }

    public int getSummaryNotificationId() {
        return mSummaryNotificationId;
    }

    public void setSummaryNotificationId(int summaryNotificationId) {
        mSummaryNotificationId = summaryNotificationId;
    }
}
