/*
 * Declares the toolbar, spinner, container, content view and busy toggle that every AppCompat
 * subclass must supply; it holds no state or logic of its own.
 */
package com.quavoto.inhalerlite;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

public abstract class AwesomeActivity extends AppCompatActivity {

    public abstract Toolbar getToolbar();

    public abstract Spinner getSpinner();

    public abstract ViewGroup getContainer();

    public abstract View getContentView();

    public abstract void setBusy(boolean busy);
}
