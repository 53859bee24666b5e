/*
 * Shows the static screen that the registration form opens after a successful submit, keeping the
 * same title.
 */
package net.tellafen.carRepairing.activity;

import android.os.Bundle;

import net.tellafen.carRepairing.R;

public class RegisterCompleteActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_complete);
        setTitle("技师注册");
    }
}
