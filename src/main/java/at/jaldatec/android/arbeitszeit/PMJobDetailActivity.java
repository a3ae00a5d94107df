package at.jaldatec.android.arbeitszeit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import at.jaldatec.android.arbeitszeit.data.config.PMJobConfig;

import java.text.SimpleDateFormat;

/**
 * Shows the configuration of one job, given by its job ID, and lets the user call its phone
 * number. An unknown job leaves all fields empty.
 */
public class PMJobDetailActivity extends PMActivity {

    /**
     * Intent extra holding the job ID (String).
     */
    public static final String EXTRA_JOB_ID = "jobID";

    /**
     * Phone of the shown job, set by showJob(); null or empty disables calling.
     */
    private String mPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jobdetail);

        Button call = (Button) findViewById(R.id.detail_call);
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Kept in step with the enabled state set in showJob(), so an empty number never
                // starts a call.
                if (mPhone == null || mPhone.length() == 0) return;
                // ACTION_CALL dials at once and needs the CALL_PHONE permission; fromParts encodes
                // the number, so characters like '#' stay part of it.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", mPhone, null));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loaded on every resume, so a job that arrives with a config update is shown once the
        // loading screen closes.
        showJob();
    }

    private void showJob() {
        // Without the extra, or for a job the data provider does not know, cfg is null and every
        // field is cleared.
        String jobID = getIntent().getStringExtra(EXTRA_JOB_ID);
        PMJobConfig cfg = jobID == null ? null : PMApp.from(getApplicationContext()).getDataProvider().getJobConfig(jobID);

        String setupDate = null;
        if (cfg != null && cfg.jobSetupDate != null) {
            // The pattern gives a zero-padded day and month and a four-digit year, in the device's
            // time zone.
            setupDate = new SimpleDateFormat("dd.MM.yyyy").format(cfg.jobSetupDate);
        }
        // Set before the fields and the button below, which both read it.
        mPhone = cfg == null ? null : cfg.jobPhone;

        setText(R.id.detail_name, cfg == null ? null : cfg.jobName);
        setText(R.id.detail_phone, mPhone);
        setText(R.id.detail_email, cfg == null ? null : cfg.jobEmail);
        setText(R.id.detail_address, cfg == null ? null : cfg.jobAddress);
        setText(R.id.detail_desc, cfg == null ? null : cfg.jobDesc);
        setText(R.id.detail_setup_type, cfg == null ? null : cfg.jobSetupType);
        setText(R.id.detail_setup_date, setupDate);

        findViewById(R.id.detail_call).setEnabled(mPhone != null && mPhone.length() > 0);
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text == null ? "" : text);
    }
}
