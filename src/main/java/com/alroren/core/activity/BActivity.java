package com.alroren.core.activity;

import androidx.appcompat.app.AppCompatActivity;

/** The base of the core library's activities. */
public class BActivity extends AppCompatActivity {
}
