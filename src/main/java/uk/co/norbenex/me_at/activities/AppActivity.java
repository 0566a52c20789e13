/*
 * Shows one screen built from the generated ActivityAppBinding.
 */
package uk.co.norbenex.me_at.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.norbenex.me_at.databinding.ActivityAppBinding;

/**
 * Shows layout activity_app. JSSurveyHost.replaceWithSurvey finishes it when a survey takes over.
 */
public class AppActivity extends AppCompatActivity {
    /**
     * The binding is kept as a field so the layout's views stay reachable after onCreate.
     */
    private ActivityAppBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityAppBinding.inflate(getLayoutInflater());
        // getRoot is the inflated layout's top view and becomes the whole content.
        setContentView(binding.getRoot());
    }
}
