package hk.obvotix.richland;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Home screen: hosts HomeFragment and is the menu to the search, agent, transaction, mortgage and
 * setting screens.
 */
public class MainActivity extends ABActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fragment is committed again on every build, so a saved one is not restored (its
		// container does not exist until onChangeLocale).
		super.onCreate(null);
	}

	@Override
	public void onChangeLocale() {
		super.onChangeLocale();

		setContentView(R.layout.activity_main);
		TopBar.add(this, "MainActivity", Language.MyLocalizedString(this, R.string.Richland_Property_Agency));

		// HomeFragment keeps its root view, so a rebuild needs a new instance.
		getSupportFragmentManager().beginTransaction().replace(R.id.layoutHome, new HomeFragment()).commit();
	}

	@Override
	protected void onResume() {
		// The screen is built by then; favourites may have changed on the screens opened from here.
		super.onResume();
		changeMyfavbtn();
	}

	public void changeMyfavbtn() {
		Button btn = (Button) findViewById(R.id.btnMyfav);
		btn.setText(String.format(Language.MyLocalizedString(this, R.string.Main_My_Favourites), myFavUtility.getTotalFav(this)));
	}

	public void propSearchOnClick(View button) {
		startActivity(new Intent(this, PropSearcher.class));
	}

	public void keywordSearchOnClick(View button) {
		startActivity(new Intent(this, SearchActivity.class));
	}

	public void agentListOnClick(View button) {
		startActivity(new Intent(this, AgentList.class));
	}

	public void tranOnClick(View button) {
		startActivity(new Intent(this, TranSearcher.class));
	}

	public void tranpOnClick(View button) {
		startActivity(new Intent(this, TranpSearcher.class));
	}

	public void mortCalOnClick(View button) {
		startActivity(new Intent(this, MortCalEx.class));
	}

	public void settingOnClick(View button) {
		startActivity(new Intent(this, Setting.class));
	}
}
