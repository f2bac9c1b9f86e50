/*
 * Shows the launch screen. It installs the crash reporter once, runs a fade animation on the
 * layout and a translate animation on the moving view, and starts a thread that opens MainActivity
 * after 3.5 seconds. Back is ignored for as long as the splash screen is shown.
 */
package com.solnono.android.mobmon;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.solnono.android.mobmon.crashreport.CrashReporter;

public class Splashscreen extends Activity
{
    @Override
    public void onAttachedToWindow() 
    {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Requests a 32-bit RGBA surface for this window.
        window.setFormat(PixelFormat.RGBA_8888);
    }
   
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The instanceof check keeps an existing CrashReporter when the activity is created again,
        // instead of installing another one.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter))
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(getApplicationContext()));

        setContentView(R.layout.activity_splashscreen);

        overridePendingTransition(R.anim.right_in_short, R.anim.left_out_long);

        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        prefs.getBoolean("firstRun", true);
        StartAnimations();
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.left_in_short, R.anim.right_out_short);
    }

    private boolean backpress;
    Thread splashTread;

    private void StartAnimations() 
    {

		 backpress=true;

		 Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha);  
		    anim.reset();  
		    LinearLayout l=(LinearLayout) findViewById(R.id.lin_lay);  
		    l.clearAnimation();  
		    l.startAnimation(anim);  
		    
		    anim = AnimationUtils.loadAnimation(this, R.anim.translate);  
		    anim.reset();  
		    final View iv = findViewById(R.id.move);  
		    iv.clearAnimation();  
		    iv.startAnimation(anim);      

        // Waits 3.5 seconds, then opens the main screen
        splashTread = new Thread()
        {
            @Override
            public void run()
            {
                try 
                {
                    int waited = 0;
                    // Sleeps in 100 ms steps; 35 steps give the 3.5 second wait.
                    while(waited < 3500) 
                    {
                        sleep(100);
                        waited += 100;
                    }
                } 
                catch(InterruptedException e) 
                {
                    // The finally block still runs after this return, so MainActivity is opened
                    // even when the wait is interrupted.
                    return;
                } 
                finally 
                {
                    Intent intent = new Intent(Splashscreen.this, MainActivity.class);
                    // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity instance is brought
                    // forward and reused instead of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
        };
        splashTread.start();
    }
    
    @Override
    public void onBackPressed() 
    {
        // Back is ignored while the splash screen is shown
    }
    
   
}
