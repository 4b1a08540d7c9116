package audiorec.com.gui.fileExplorer;

import android.os.Bundle;
import android.support.v7.a.g;
import android.view.MenuItem;

import audiorec.com.audioreccommons.util.AppUtils;

import com.audioRec.pro.R;

public class ARFileExplorerActivity extends g {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_explorer_activity);
		g().b(true);
		g().d(true);
		
		// The fragment is only added when the layout has a container to hold it.
		if (findViewById(R.id.fragment_container) != null) {
			// Only on first creation, so a recreated activity does not get a second fragment on
			// top of the restored one.
			if (savedInstanceState == null) {
				FileExplorerFragment fileExp = new FileExplorerFragment();
				fileExp.g(this.getIntent().getExtras());
				
				f().a().a(R.id.fragment_container, fileExp).b();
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
            // The up button closes the explorer without setting any result.
            case android.R.id.home:
                   finish();
                   break;
		}
        
		return super.onOptionsItemSelected(item);
	}

}
