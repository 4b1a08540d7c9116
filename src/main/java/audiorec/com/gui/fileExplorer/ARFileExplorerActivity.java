/*
 * Hosts the folder explorer screen: it adds a FileExplorerFragment to the container with the
 * launching intent's extras as its arguments, reports a screen view on each start, and closes when
 * the action bar's up button is pressed.
 */
package audiorec.com.gui.fileExplorer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import audiorec.com.audioreccommons.util.AppUtils;

import com.audioRec.pro.R;

public class ARFileExplorerActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_explorer_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		if (findViewById(R.id.fragment_container) != null) {
			// The fragment is added only on a fresh start; after recreation the fragment manager
			// restores the existing one, and adding again would stack a second copy.
			if (savedInstanceState == null) {
				FileExplorerFragment fileExp = new FileExplorerFragment();
				fileExp.setArguments(this.getIntent().getExtras());
				
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fileExp).commit();
			}
		}
	}
	
	@Override
	protected void onStart() {
        super.onStart();
        AppUtils.sendScreenView("ARFileExplorerActivity");
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
            case android.R.id.home:
                   finish();
                   break;
		}
        
		return super.onOptionsItemSelected(item);
	}

}
