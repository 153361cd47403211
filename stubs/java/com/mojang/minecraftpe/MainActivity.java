package com.mojang.minecraftpe;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Plain stand-in for the game's launcher Activity (the game, com.mojang.minecraftpe, is a host
 * program and is not rebuilt; see stubs/game/AndroidManifest.xml). It only shows a text.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Minecraft stand-in");
        setContentView(text);
    }
}
