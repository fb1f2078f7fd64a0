package com.solrarix.solncelk;

import android.app.Activity;

/** Placeholder until the snake game is written. */
public class GameActivity extends Activity {
}
