/*
 * An activity for editing an SstpProfile through a set of fragment pages held in a ViewFlipper.
 * Child 0 is the menu and name screen, and pages are children 1 to 7. On a large layout a side
 * menu selects the pages; otherwise a page slides over the menu, and Back or Up returns to it.
 * Save validates the name and every page, writes all fields into the profile, saves it, returns it
 * as the result and asks both widget kinds to refresh. Dialog and selection callbacks are
 * forwarded to the fragment whose id they carry, and currentItem carries the open page across
 * recreation.
 */
package it.valrevan.sstpvpnclient;

import android.app.FragmentManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.shenlongip.sstp.R;

import it.valrevan.common.dialog.InputDialogListener;
import it.valrevan.common.dialogs.ConfirmDialogListener;

public class EditActivity extends android.support.v7.app.AppCompatActivity implements ConfirmDialogListener,
		InputDialogListener, MenuItemSelectionListener,
		RouteEditCallback, AppSelectionListener {

	/**
	 * The profile comes from the intent extra "configuration", or is created when that extra is
	 * absent, in which case isNew is set.
	 */
	private SstpProfile configuration;
	private boolean isNew = false;
	private ViewFlipper viewFlipper;
	private EditPage activePage;
	private EditText nameEdit;
	private EditMenuFragment menuFragment;
	private ConnectionEditFragment connectionPage;
	private AuthenticationFragment authPage;
	private OptionsFragment optionsPage;
	private RoutingFragment routingPage;
	private AutoConnectFragment autoConnectPage;
	private NotificationsFragment notificationsFragment;
	private AppFilterFragment appFilterFragment;
	private boolean largeLayout;
	/**
	 * -1 means no page is open and the menu is showing.
	 */
	private int currentItem;
	/**
	 * Set by validatePages just before it switches to an invalid page, so showPage re-runs isValid
	 * on that page once it is visible.
	 */
	private boolean pendingPageShow = false;

	/**
	 * Deactivates every page, then activates the chosen one; menu position n maps to flipper child
	 * n+1 because child 0 is the menu.
	 */
	private void showPage(int item) {
		currentItem = item;

		connectionPage.setActive(false);
		authPage.setActive(false);
		optionsPage.setActive(false);
		routingPage.setActive(false);
		autoConnectPage.setActive(false);
		notificationsFragment.setActive(false);
		appFilterFragment.setActive(false);

		switch (item) {
		case 0:
			activePage = connectionPage;
			viewFlipper.setDisplayedChild(1);
			break;

		case 1:
			activePage = authPage;
			viewFlipper.setDisplayedChild(2);
			break;

		case 2:
			activePage = optionsPage;
			// The options page saves and then reloads its settings every time it is shown.
			optionsPage.saveSettings();
			optionsPage.loadSettings();
			viewFlipper.setDisplayedChild(3);
			break;

		case 3:
			activePage = routingPage;
			viewFlipper.setDisplayedChild(4);
			break;

		case 4:
			activePage = autoConnectPage;
			viewFlipper.setDisplayedChild(5);
			break;

		case 5:
			activePage = notificationsFragment;
			viewFlipper.setDisplayedChild(6);
			break;

		case 6:
			activePage = appFilterFragment;
			viewFlipper.setDisplayedChild(7);
			break;
		}

		activePage.setActive(true);

		if ( pendingPageShow ) {
			activePage.isValid();
			pendingPageShow = false;
		}
		
		// Shown on a small layout only, since there the page covers the menu.
		if ( ! largeLayout )
			getSupportActionBar().setDisplayHomeAsUpEnabled( true );
	}

	/**
	 * Checks the name first, then the active page, then every other page in menu order. The first
	 * failure opens that page and returns false.
	 */
	private boolean validatePages() {

		// The name is checked first only when it is visible, either on a large layout or while the
		// menu is shown.
		if (largeLayout || viewFlipper.getDisplayedChild() == 0) {
			nameEdit.setError( null );
			if (nameEdit.getText().toString().trim().isEmpty()) {
				nameEdit.setError(getResources().getString(
						R.string.error_mandatory_field));
				nameEdit.requestFocus();
				return false;
			}
		}

		if (activePage != null && activePage.isActive()) {
			if (!activePage.isValid())
				return false;
		}

		// On a small layout with a page open, an empty name sends the user back to the menu before
		// the error is set on the name field.
		if ( ! largeLayout && viewFlipper.getDisplayedChild() != 0  ) {
			if ( nameEdit.getText().toString().trim().isEmpty() ) {
				onBackPressed();
				nameEdit.setError(getResources().getString(
						R.string.error_mandatory_field));
				nameEdit.requestFocus();
				return false;
			}
		}
		
		// For example, if the routing page is active and the connection page is invalid, a large
		// layout selects item 0 through menuFragment, while a small one calls showPage(0)
		// directly.
		if (connectionPage != null && connectionPage != activePage
				&& !connectionPage.isValid()) {
			pendingPageShow = true;
			if ( largeLayout )
				menuFragment.selectItem(0);
			else
				showPage(0);
			return false;
		}

		if (authPage != null && authPage != activePage && !authPage.isValid()) {
			pendingPageShow = true;
			if ( largeLayout )
				menuFragment.selectItem(1);
			else
				showPage(1);
			return false;
		}

		if (optionsPage != null && optionsPage != activePage
				&& !optionsPage.isValid()) {
			pendingPageShow = true;
			if ( largeLayout )
				menuFragment.selectItem(2);
			else
				showPage(2);
			return false;
		}

		if (routingPage != null && routingPage != activePage
				&& !routingPage.isValid()) {
			pendingPageShow = true;
			if ( largeLayout )
				menuFragment.selectItem(3);
			else
				showPage(3);
			return false;
		}

		if (autoConnectPage != null
				&& autoConnectPage != activePage
				&& !autoConnectPage.isValid()) {
			pendingPageShow = true;
			if ( largeLayout )
				menuFragment.selectItem(4);
			else
				showPage(4);
			return false;
		}

		if (notificationsFragment != null
				&& notificationsFragment != activePage
				&& !notificationsFragment.isValid()) {
			pendingPageShow = true;
			if ( largeLayout )
				menuFragment.selectItem(5);
			else
				showPage(5);
			return false;
		}

		if (appFilterFragment != null && appFilterFragment != activePage
				&& !appFilterFragment.isValid()) {
			pendingPageShow = true;
			if ( largeLayout )
				menuFragment.selectItem(6);
			else
				showPage(6);
			return false;
		}

		return true;
	}

	/**
	 * Copies the name and asks each page to write its fields into the profile; it runs before
	 * saving and also in onSaveInstanceState.
	 */
	private void saveFieldsToConfiguration() {
		configuration.setName(nameEdit.getText().toString());
		if (connectionPage != null)
			connectionPage.saveSettings();
		if (authPage != null)
			authPage.saveToProfile();
		if (optionsPage != null)
			optionsPage.saveSettings();
		if (routingPage != null)
			routingPage.saveRoutes();
		if (autoConnectPage != null)
			autoConnectPage.saveToProfile();
		if (notificationsFragment != null)
			notificationsFragment.saveToSettings();
		if (appFilterFragment != null)
			appFilterFragment.saveState();
	}

	@Override
	public void onMenuItemSelected(int position) {
		showPage(position);
	}

	@Override
	public void onAppSelected(int fragmentId, int requestId, ApplicationInfo info) {
		// A fragmentId of 0 or less drops the result; otherwise the fragment with that id must
		// implement the listener, or the cast fails.
		if (fragmentId > 0) {
			((AppSelectionListener) getFragmentManager()
					.findFragmentById(fragmentId)).onAppSelected(fragmentId, requestId,
					info);
		}
	}

	@Override
	public void onRouteEdited(int fragmentId, int requestId, Route route, int position) {
		if (fragmentId > 0) {
			((RouteEditCallback) getFragmentManager().findFragmentById(
					fragmentId)).onRouteEdited(fragmentId, requestId, route, position);
		}
	}

	@Override
	public void onInputResult(int fragmentId, int requestId, String text, Object tag) {
		if (fragmentId > 0) {
			((InputDialogListener) getFragmentManager().findFragmentById(
					fragmentId)).onInputResult(fragmentId, requestId, text, tag);
		}
	}

	@Override
	public void onConfirmResult(int fragmentId, int requestId, boolean result,
			Object tag) {
		if (fragmentId > 0) {
			((ConfirmDialogListener) getFragmentManager().findFragmentById(
					fragmentId)).onConfirmResult(fragmentId, requestId, result, tag);
		}
	}

	public SstpProfile getConfiguration() {
		return configuration;
	}

	@Override
	public void onBackPressed() {
		
		// The return slide uses the reverse animations, which are then restored to the forward
		// pair for the next showPage.
		if ( ! largeLayout && viewFlipper.getDisplayedChild() != 0  ) {
			activePage.setActive(false);
			activePage = null;
			currentItem = -1;
			viewFlipper.setInAnimation(this, R.anim.slide_in_left);
			viewFlipper.setOutAnimation(this, R.anim.slide_out_right);
			viewFlipper.setDisplayedChild(0);
			viewFlipper.setInAnimation(this, R.anim.slide_in_right);
			viewFlipper.setOutAnimation(this, R.anim.slide_out_left);
			getSupportActionBar().setDisplayHomeAsUpEnabled( false );
		} else
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppPrefs.apply( this );
		
		currentItem = -1;

		largeLayout = getResources().getBoolean(R.bool.large_layout);

		setContentView(R.layout.edit);

		viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
		nameEdit = (EditText) findViewById(R.id.vpn_name);

		// After recreation the FragmentManager has restored the fragments, so they are found again
		// by container id instead of being created.
		if (savedInstanceState != null) {
			FragmentManager fragmentManager = getFragmentManager();
			menuFragment = (EditMenuFragment) fragmentManager
					.findFragmentById(R.id.menu_frag);
			connectionPage = (ConnectionEditFragment) fragmentManager
					.findFragmentById(R.id.conn_frag);
			authPage = (AuthenticationFragment) fragmentManager
					.findFragmentById(R.id.auth_frag);
			optionsPage = (OptionsFragment) fragmentManager
					.findFragmentById(R.id.options_frag);
			routingPage = (RoutingFragment) fragmentManager
					.findFragmentById(R.id.routing_frag);
			autoConnectPage = (AutoConnectFragment) fragmentManager
					.findFragmentById(R.id.auto_connect_frag);
			notificationsFragment = (NotificationsFragment) fragmentManager
					.findFragmentById(R.id.notifications_frag);
			appFilterFragment = (AppFilterFragment) fragmentManager
					.findFragmentById(R.id.app_filter_frag);

			configuration = (SstpProfile) savedInstanceState
					.getSerializable("configuration");
			isNew = savedInstanceState.getBoolean("is_new", false);
			// The bundle always holds "item", so the fallback 0 applies only if that key is
			// missing.
			currentItem = savedInstanceState.getInt("item", 0);
		} else {
			menuFragment = new EditMenuFragment();
			connectionPage = new ConnectionEditFragment();
			authPage = new AuthenticationFragment();
			optionsPage = new OptionsFragment();
			routingPage = new RoutingFragment();
			autoConnectPage = new AutoConnectFragment();
			notificationsFragment = new NotificationsFragment();
			appFilterFragment = new AppFilterFragment();

			// All eight fragments are added in a single transaction.
			getFragmentManager().beginTransaction()
					.add(R.id.menu_frag, menuFragment)
					.add(R.id.conn_frag, connectionPage)
					.add(R.id.auth_frag, authPage)
					.add(R.id.options_frag, optionsPage)
					.add(R.id.routing_frag, routingPage)
					.add(R.id.auto_connect_frag, autoConnectPage)
					.add(R.id.notifications_frag, notificationsFragment)
					.add(R.id.app_filter_frag, appFilterFragment).commit();

			configuration = (SstpProfile) getIntent().getSerializableExtra(
					"configuration");

			if (configuration == null) {
				configuration = new SstpProfile();
				isNew = true;
			}
		}

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:
			if ( ! largeLayout && viewFlipper.getDisplayedChild() != 0  )
				onBackPressed();
			break;
			
		// The profile is written only after every check passes, and the activity finishes only on
		// success; any exception from the widget refresh is swallowed so the result is still
		// returned.
		case R.id.save:
			if (validatePages()) {
				saveFieldsToConfiguration();

				configuration.save(this);

				Intent i = new Intent();
				i.putExtra("configuration", configuration);
				
				setResult(RESULT_OK, i);
				
				try {
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
					
					int[] bigWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, AppWidgetBig.class));
			        // Each widget kind is sent an update broadcast only when at least one of its
			        // instances exists.
			        if (bigWidgetIds != null &&  bigWidgetIds.length > 0) {
			            Intent messageIntent = new Intent(this, AppWidgetBig.class);
			            messageIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			            messageIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, bigWidgetIds);
			            sendBroadcast(messageIntent);			    	
			        }
			        
					int[] smallWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, AppWidgetSmall.class));
			        if (smallWidgetIds != null &&  smallWidgetIds.length > 0) {
			            Intent messageIntent = new Intent(this, AppWidgetSmall.class);
			            messageIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			            messageIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, smallWidgetIds);
			            sendBroadcast(messageIntent);			    	
			        }					
				} catch (Exception e) {
				
				}

				
				finish();
			}
			break;
			
		case R.id.cancel:
			finish();
			break;

		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Fields are copied into the profile first, so unsaved edits survive recreation.
		saveFieldsToConfiguration();

		savedInstanceState.putSerializable("configuration", configuration);
		// These values are stored boxed and read back with getBoolean and getInt in onCreate.
		savedInstanceState.putSerializable("is_new", isNew);
		savedInstanceState.putSerializable("item", currentItem);
	}

	@Override
	protected void onStart() {
		super.onStart();

		nameEdit.setText(configuration.getName());

		// On a large layout the first page opens by default, and switching pages cross-fades.
		if (largeLayout) {
			if (currentItem == -1)
				currentItem = 0;
			menuFragment.selectItem(currentItem);
			viewFlipper.setInAnimation(this, R.anim.fade_in);
			viewFlipper.setOutAnimation(this, R.anim.fade_out);
		} else {
			// Animations are cleared so that restoring a page after recreation shows it without a
			// slide, then the slide pair is set for later navigation.
			viewFlipper.setInAnimation(null);
			viewFlipper.setOutAnimation(null);
			if ( currentItem  != -1 )
				showPage(currentItem);
			viewFlipper.setInAnimation(this, R.anim.slide_in_right);
			viewFlipper.setOutAnimation(this, R.anim.slide_out_left);
		}
	}

}
