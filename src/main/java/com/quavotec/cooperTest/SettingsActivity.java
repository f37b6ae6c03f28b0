/*
 * Profile and preference editor. onCreate fills the views from Settings, and toggles and radio
 * groups then write to Settings at once, while the name and age text is saved only in onPause. It
 * also handles Games sign-in and sign-out, showing one of the two buttons through
 * toggleButtonsSignInOut. It opens the privacy-policy screen and the ad-removal purchase, hiding
 * the remove-ads button once Settings reports the no-ad version.
 */
package com.quavotec.cooperTest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.google.example.games.basegameutils.BaseGameActivity;
import com.quavotec.cooperTest.util.Settings;
import com.quavotec.cooperTest.widgets.WidgetOnOff;
import com.quavotec.cooperTestLite.R;

public class SettingsActivity extends BaseGameActivity {

	private final static String CLASSNAME = SettingsActivity.class.getName();
	/**
	 * Request code matched in onActivityResult; other codes are passed to the superclass.
	 */
	private static final int
		REQ_PURCHASE_NO_ADS = 2;
	
	private EditText mEditName;
	private EditText mEditAge;
	private RadioGroup mRadioGroupSex;
	private WidgetOnOff mWidgetOnOffSound;
	private WidgetOnOff mWidgetOnOffSave;
	private WidgetOnOff mWidgetOnOffSleep;
	private RadioGroup mRadioGroupWeightSystem;
	private View mBtnSignIn;
	private View mBtnSignOut;
	private Button btn_remove_ads;

	private Settings				mSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Game-helper setup must precede super.onCreate, where BaseGameActivity builds its helper;
		// zero automatic attempts leaves sign-in to the button.
		enableDebugLog(true);
		setRequestedClients(CLIENT_GAMES);
		getGameHelper().setMaxAutoSignInAttempts(0);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		CooperTestApplication.getInstance().showAd();

		mSettings = Settings.getInstance(this);

		mEditName = (EditText) findViewById(R.id.edit_name);
		mEditAge = (EditText) findViewById(R.id.edit_age);
		mRadioGroupSex = (RadioGroup) findViewById(R.id.radio_group_gender);
		mWidgetOnOffSound = (WidgetOnOff) findViewById(R.id.widget_on_off_sound);
		mWidgetOnOffSave = (WidgetOnOff) findViewById(R.id.widget_on_off_save);
		mWidgetOnOffSleep = (WidgetOnOff) findViewById(R.id.widget_on_off_sleep);
		mRadioGroupWeightSystem = (RadioGroup) findViewById(R.id.radio_group_weight_system);
		mBtnSignIn = findViewById(R.id.button_sign_in_to_game_services);
		mBtnSignOut = findViewById(R.id.button_sign_out_of_game_services);

		Button btn_privacy_policy = (Button) findViewById(R.id.btn_privacy_policy);
		btn_remove_ads = (Button) findViewById(R.id.btn_remove_ads);

		// Hidden at start if the no-ad version is already active; onActivityResult repeats the
		// test after a purchase.
		if(mSettings.isNoAdVersion()) btn_remove_ads.setVisibility(View.GONE);
		
		int age = mSettings.getProfileAge();
		// A stored age of 0 or less leaves the field empty.
		if(age > 0) mEditAge.setText(Integer.toString(age));
		mEditName.setText(mSettings.getProfileName());

		int gender = mSettings.getProfileGender();
		// Any stored gender other than the two enum ids, such as a negative one, leaves neither
		// radio button checked.
		if(gender == CooperTestFactory.Gender.FEMALE.id) mRadioGroupSex.check(R.id.radio_button_female);
		else if(gender == CooperTestFactory.Gender.MALE.id) mRadioGroupSex.check(R.id.radio_button_male);
		
		// Initial values are applied before any listener is attached below, so these setChecked
		// and check calls write nothing back to Settings.
		mWidgetOnOffSave.setChecked(mSettings.isSave());
		mWidgetOnOffSound.setChecked(mSettings.isSound());
		mWidgetOnOffSleep.setChecked(mSettings.isSleepDisabled());
		
		// Any weight system other than METRIC checks the imperial button.
		if(mSettings.getWeightSystem() == Settings.WeightSystem.METRIC)
			mRadioGroupWeightSystem.check(R.id.radio_button_metric);
		else
			mRadioGroupWeightSystem.check(R.id.radio_button_imperial);

		// Listeners
		mWidgetOnOffSave.setOnCheckedChangeListener(mWidgetOnOffsOnCheckedChangeListener);
		mWidgetOnOffSleep.setOnCheckedChangeListener(mWidgetOnOffsOnCheckedChangeListener);
		mWidgetOnOffSound.setOnCheckedChangeListener(mWidgetOnOffsOnCheckedChangeListener);
		mRadioGroupSex.setOnCheckedChangeListener(mRadioGroupsOnCheckedChangeListener);
		mRadioGroupWeightSystem.setOnCheckedChangeListener(mRadioGroupsOnCheckedChangeListener);
		mBtnSignIn.setOnClickListener(mButtonsSignInOutOnClickListener);
		mBtnSignOut.setOnClickListener(mButtonsSignInOutOnClickListener);

		btn_privacy_policy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
				startActivity(intent);
			}
		});

		btn_remove_ads.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this, ActivityNoAdsPurchasing.class);
				startActivityForResult(intent, REQ_PURCHASE_NO_ADS);
			}
		});
	}

	@Override
	protected void onPause() {

		super.onPause();

		// An empty field keeps the previously stored value rather than clearing it; the name is
		// trimmed before saving.
		CharSequence cs = mEditName.getText();
		if(!TextUtils.isEmpty(cs)) mSettings.setProfileName(cs.toString().trim());

		cs = mEditAge.getText();

		// Non-numeric or out-of-range text is logged and ignored. A parsed 0 or -3 is still
		// stored, and MainActivity's age > 0 test then treats the profile as incomplete.
		if(!TextUtils.isEmpty(cs)) {
			try {
				mSettings.setProfileAge(Integer.parseInt(cs.toString().trim()));
			} catch(NumberFormatException e) {
				Log.e(CLASSNAME, e.getMessage(), e);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case REQ_PURCHASE_NO_ADS:

				// Needs both an OK result and the no-ad flag in Settings; a cancelled purchase
				// leaves the button visible.
				if(resultCode == Activity.RESULT_OK) {
					if(mSettings.isNoAdVersion())
						btn_remove_ads.setVisibility(View.GONE);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private final WidgetOnOff.OnCheckedChangeListener mWidgetOnOffsOnCheckedChangeListener = new WidgetOnOff.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(WidgetOnOff widget, boolean checked) {

			// One listener serves all three toggles by view id, and each change is written to
			// Settings immediately.
			switch(widget.getId()) {
			case R.id.widget_on_off_sound:
				mSettings.setSound(checked);
				break;
			case R.id.widget_on_off_sleep:
				mSettings.setSleepDisabled(checked);
				break;
			case R.id.widget_on_off_save:
				mSettings.setSave(checked);
				break;
			}
		}
	};
	
	private final RadioGroup.OnCheckedChangeListener mRadioGroupsOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			switch(group.getId()) {
			case R.id.radio_group_gender:
				// Unmatched checkedId values, including -1 when a group is cleared, write nothing.
				switch(checkedId) {
				case R.id.radio_button_male:
					mSettings.setProfileGender(CooperTestFactory.Gender.MALE.id);
					break;
				case R.id.radio_button_female:
					mSettings.setProfileGender(CooperTestFactory.Gender.FEMALE.id);
					break;
				}
				break;
			case R.id.radio_group_weight_system:
				switch(checkedId) {
				case R.id.radio_button_metric:
					mSettings.setWeightSystem(Settings.WeightSystem.METRIC);
					break;
				case R.id.radio_button_imperial:
					mSettings.setWeightSystem(Settings.WeightSystem.IMPERIAL);
					break;
				}
				break;
			}
		}
	};
	
	private final View.OnClickListener mButtonsSignInOutOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// The button is disabled against repeated taps. It is re-enabled only through
			// toggleButtonsSignInOut, from a sign-in callback, sign-out, or when no sign-in starts.
			v.setEnabled(false);

			switch (v.getId()) {
				case R.id.button_sign_in_to_game_services:

					// Premium and signed out: sign-in starts and the button stays disabled until
					// onSignInSucceeded or onSignInFailed. Premium and already signed in: the
					// sign-out button is shown. Not premium: purchasing opens and the sign-in
					// button is shown enabled again.
					if (mSettings.isPremium()) {
						if (!isSignedIn())
							beginUserInitiatedSignIn();
						else
							toggleButtonsSignInOut(false);
					}
					else {
						ActivityPremiumPurchasing.startPurchasingPremiumAccount(SettingsActivity.this, getSupportFragmentManager());
						toggleButtonsSignInOut(true);
					}
					break;
				case R.id.button_sign_out_of_game_services:
					// The sign-in button is shown right after signOut, without waiting for any
					// callback.
					signOut();
					toggleButtonsSignInOut(true);
					break;
			}
		}
	};

	@Override
	public void onSignInFailed() {

		toggleButtonsSignInOut(true);
	}

	@Override
	public void onSignInSucceeded() {

		toggleButtonsSignInOut(false);
	}

	/**
	 * Shows one button and hides the other; only the shown button is enabled here, and the hidden
	 * one keeps its previous enabled state.
	 */
	private void toggleButtonsSignInOut(boolean showButtonSignIn) {

		if (showButtonSignIn) {
			mBtnSignOut.setVisibility(View.GONE);
			mBtnSignIn.setVisibility(View.VISIBLE);
			mBtnSignIn.setEnabled(true);
		} else {
			mBtnSignIn.setVisibility(View.GONE);
			mBtnSignOut.setVisibility(View.VISIBLE);
			mBtnSignOut.setEnabled(true);
		}
	}
}
