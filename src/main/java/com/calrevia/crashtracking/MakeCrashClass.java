/*
 * Throws a deliberate ArithmeticException, either at once or three seconds after being scheduled
 * on the calling thread's Looper.
 */
package com.calrevia.crashtracking;

import android.os.Handler;
import android.util.Log;

public class MakeCrashClass {

    public static void DivToZero()
    {
        Log.d("Unity","StartCrash");

        int a =1;
        int b =0;
        int c =  a / b ;
        Log.d("Unity"," Error Div zero:" + c);
    }

    public static void CallToCrash(){
        Log.d("Unity","CallToCrash in native");

        // new Handler() binds to the calling thread's Looper, so the caller must be on a thread
        // that has one.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DivToZero();
            }
        }, 3000);

    }
}
