package com.mellelia.jackpot.platformtools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.unity3d.player.UnityPlayer;

/*
    Android SDCT機能Client
*/
public class SDCTClient
{
    private static String mSdctNonce = "";
    private static String mSdctPostkey = "";

    // Android端末状態アラート機能情報
    private static final String SDC_RECEIVER = "SDCResultReceiver";
    private static final String SDC_RESULT_SUCCESS = "OnSuccessSDCT";
    private static final String SDC_RESULT_FAILED = "OnFailureSDCT";

    // 指数バックオフリトライ版
    private static final double SDC_RETRY_DELAY_BASE = 2;
    private static final double SDC_RETRY_COUNT_MAX = 3;
    private static double mSdctRetryCount = 0;
    private static Handler mSdctRetryHandler = null;

    // Android端末状態アラート機能Callback (SDCT通信成功)
    private static OnSuccessListener<SafetyNetApi.AttestationResponse> mSuccessListener = new OnSuccessListener<SafetyNetApi.AttestationResponse>()
    {
        @Override
        public void onSuccess(SafetyNetApi.AttestationResponse attestationResponse)
        {
            // Callback結果(JwsResult)のみを取得と出力(VerifyAPIに受け付けるJson結果)
            if(attestationResponse != null)
            {
                UnityPlayer.UnitySendMessage(SDC_RECEIVER, SDC_RESULT_SUCCESS, attestationResponse.getJwsResult());
            }
            else
            {
                UnityPlayer.UnitySendMessage(SDC_RECEIVER, SDC_RESULT_FAILED, "");
            }

            // リトライ情報クリア
            ResetSDCTRetryInfo();
        }
    };

    // Android端末状態アラート機能Callback (SDCT通信失敗)
    private static OnFailureListener mFailureListener = new OnFailureListener()
    {
        @Override
        public void onFailure(Exception e)
        {
            // Callback結果(エラー)をもってエラー処理
            if (e instanceof ApiException)
            {
                // ApiExceptionの場合は指数バックオフでリトライ
                ApiException apiException = (ApiException) e;
                if(mSdctRetryCount < SDC_RETRY_COUNT_MAX)
                {
                    // リトライ
                    RetrySDCT();
                }
                else
                {
                    UnityPlayer.UnitySendMessage(SDC_RECEIVER, SDC_RESULT_FAILED, String.valueOf(apiException.getStatusCode()));

                    // リトライ情報クリア
                    ResetSDCTRetryInfo();
                }
            }
            else
            {
                UnityPlayer.UnitySendMessage(SDC_RECEIVER, SDC_RESULT_FAILED, "");

                // リトライ情報クリア
                ResetSDCTRetryInfo();
            }
        }
    };

    // SDCT取得要求
    public static void GetSDCT(String nonce)
    {
        // Google Play Serviceの有無をチェック
        if(UnityBridge.isGooglePlayServicesAvailable(13000000))
        {
            // postAPIKeyが取得出来ているかどうかをチェック
            mSdctPostkey = getPostKey();
            if((mSdctPostkey != null) && (!mSdctPostkey.isEmpty()))
            {
                // 後ほど使うことになるのでメンバ変数にセット
                mSdctNonce = nonce;
                RequestSDCT();
            }
            else
            {
                UnityPlayer.UnitySendMessage(SDC_RECEIVER, SDC_RESULT_FAILED, "");
            }
        }
        else
        {
            UnityPlayer.UnitySendMessage(SDC_RECEIVER, SDC_RESULT_FAILED, "GooglePlayServiceInvalid");
        }
    }

    private static void RequestSDCT()
    {
        SafetyNet.getClient((Context)(UnityPlayer.currentActivity)).attest(mSdctNonce.getBytes(), mSdctPostkey)
            .addOnSuccessListener(mSuccessListener)
            .addOnFailureListener(mFailureListener);
    }

    private static Runnable RetrySDCTCallbackRunner = new Runnable()
    {
        @Override
        public void run()
        {
            RequestSDCT();
        }
    };

    private static void RetrySDCT()
    {
        if(mSdctRetryHandler == null)
        {
            mSdctRetryHandler = new Handler();
        }

        // 待ち時間(秒) = 2^リトライ回数
        double retryDelayBySec = Math.pow(SDC_RETRY_DELAY_BASE, mSdctRetryCount);
        mSdctRetryHandler.postDelayed(RetrySDCTCallbackRunner, (int)retryDelayBySec * 1000);
        mSdctRetryCount++;
    }

    private static void ResetSDCTRetryInfo()
    {
        mSdctRetryHandler = null;
        mSdctRetryCount = 0;
    }

    private static String getPostKey()
    {
        // Activityが存在するなら...
        Activity mainActivity = UnityPlayer.currentActivity;
        if(mainActivity != null)
        {
            try
            {
                // メタデータ読み込み
                ApplicationInfo appInfo = mainActivity.getPackageManager().getApplicationInfo(mainActivity.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = appInfo.metaData;
                if(metaData == null)
                {
                    return null;
                }
                return metaData.getString("com.mellelia.jackpot.platformtools.postAPIKey");
            }
            catch (PackageManager.NameNotFoundException e)
            {
            }
        }

        // 取得失敗
        return null;
    }
}
