/*
 * A dialog fragment showing a message with an optional title, icon, text input and one or two
 * buttons, configured through chainable setters. Each setter stores its value in the arguments
 * Bundle, which survives fragment re-creation. It then calls the matching update method, which
 * pushes the value into the views only if they already exist. onCreateDialog builds the window and
 * content. onActivityCreated replays the update methods to apply the stored values. A shared click
 * listener runs the caller's OK or Cancel listener and then dismisses. Setters must follow
 * newInstance, which creates the Bundle they write into.
 */
package com.quavotec.cooperTest.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavotec.cooperTestLite.R;

public class DialogSimpleMessage extends DialogFragment {
	private static final String CLASSNAME = DialogSimpleMessage.class.getName();
	/**
	 * Each key is the class name plus a suffix, for example CLASSNAME + ".title".
	 */
	private static final String EXTRA_ICON_ID = CLASSNAME + ".icon_id", EXTRA_TITLE = CLASSNAME + ".title",  EXTRA_MESSAGE = CLASSNAME + ".message", EXTRA_TITLE_BUTTON_CANCEL = CLASSNAME + ".title_button_cancel",
                   EXTRA_TITLE_BUTTON_OK = CLASSNAME + ".title_button_ok", EXTRA_SHOW_EDIT_TEXT = CLASSNAME + ".show_edit_text", EXTRA_EDIT_TEXT_MULTILINES = CLASSNAME
			+ ".edit_text_multilines", EXTRA_EDIT_TEXT_LINES = CLASSNAME + ".edit_text_lines";
	private TextView mTextMessage, mBtnCancel, mBtnOk;
	private EditText mEditText;
	private View mRootView;
	/**
	 * These caller listeners are plain fields, not arguments, so a fragment re-created by the
	 * system starts with both null.
	 */
	private View.OnClickListener mButtonCancelOnClickListener, mButtonOkOnClickListener;

	/**
	 * Attaches an empty Bundle, because every setter and update method reads getArguments().
	 */
	public static DialogSimpleMessage newInstance() {
		Bundle args = new Bundle();
		DialogSimpleMessage fragment = new DialogSimpleMessage();
		fragment.setArguments(args);
		return fragment;
	}

	public DialogSimpleMessage setIcon(int id) {
		// Non-positive ids are ignored, and an icon cannot be cleared once set. It is read only in
		// onCreateDialog, so it must be set before the dialog is created.
		if (id > 0) {
			getArguments().putInt(EXTRA_ICON_ID, id);
		}
		return this;
	}
	public DialogSimpleMessage setTitle(int resId) {
		// A positive id is stored as an Integer, and zero or a negative id removes the title. The
		// title, message and button keys each hold either an Integer id or a String, and the
		// update methods resolve whichever type they find.
		if (resId > 0) {
			getArguments().putInt(EXTRA_TITLE, resId);
		} else {
			getArguments().remove(EXTRA_TITLE);
		}
		updateTitle();
		return this;
	}
	public DialogSimpleMessage setTitle(String title) {
		if (TextUtils.isEmpty(title)) {
			getArguments().remove(EXTRA_TITLE);
		} else {
			getArguments().putString(EXTRA_TITLE, title);
		}
		updateTitle();
		return this;
	}
	public DialogSimpleMessage updateTitle() {
		// getDialog() is null before onCreateDialog runs. In that case nothing happens here, and
		// onCreateDialog applies the title itself.
		return updateTitle(getDialog());
	}
	private DialogSimpleMessage updateTitle(Dialog dialog) {
		if (dialog != null) {
			Object o = getArguments().get(EXTRA_TITLE);
			if (o == null) {
				dialog.setTitle(null);
			} else {
				// An Integer is resolved with getString. Any other value is cast straight to
				// CharSequence.
				dialog.setTitle((CharSequence) (o instanceof Integer ? getString((Integer) o) : o));
			}
		}
		return this;
	}

	public DialogSimpleMessage setMessage(int resId) {
		if (resId > 0) {
			getArguments().putInt(EXTRA_MESSAGE, resId);
		} else {
			getArguments().remove(EXTRA_MESSAGE);
		}
		updateMessage();
		return this;
	}
	public DialogSimpleMessage setMessage(String msg) {
		if (TextUtils.isEmpty(msg)) {
			getArguments().remove(EXTRA_MESSAGE);
		} else {
			getArguments().putString(EXTRA_MESSAGE, msg);
		}
		updateMessage();
		return this;
	}
	public DialogSimpleMessage updateMessage() {
		// mTextMessage exists only after initContentView. Until then the value just waits in the
		// arguments, and onActivityCreated applies it.
		if (mTextMessage != null) {
			Object o = getArguments().get(EXTRA_MESSAGE);
			if (o == null) {
				mTextMessage.setText(null);
			} else {
				o = o instanceof Integer ? getString((Integer) o) : o;
				mTextMessage.setText((CharSequence) o);
			}
		}
		return this;
	}

	public DialogSimpleMessage setTitleButtonOk(int resId) {
		if (resId > 0) {
			getArguments().putInt(EXTRA_TITLE_BUTTON_OK, resId);
		} else {
			getArguments().remove(EXTRA_TITLE_BUTTON_OK);
		}
		updateTitleButtonOk();
		return this;
	}
	public DialogSimpleMessage setTitleButtonOk(String text) {
		if (TextUtils.isEmpty(text)) {
			getArguments().remove(EXTRA_TITLE_BUTTON_OK);
		} else {
			getArguments().putString(EXTRA_TITLE_BUTTON_OK, text);
		}
		updateTitleButtonOk();
		return this;
	}
	public DialogSimpleMessage updateTitleButtonOk() {
		if (mBtnOk != null) {
			Object o = getArguments().get(EXTRA_TITLE_BUTTON_OK);
			// When no OK title is stored, the button keeps the text from the layout instead of
			// being cleared.
			if (o != null) {
				o = o instanceof Integer ? getString((Integer) o) : o;
				mBtnOk.setText((CharSequence) o);
			}
		}
		return this;
	}

	/**
	 * To hide the button just remove or pass 0, -1 as resource id.
	 */
	public DialogSimpleMessage setTitleButtonCancel(int resId) {
		if (resId > 0) {
			getArguments().putInt(EXTRA_TITLE_BUTTON_CANCEL, resId);
		} else {
			getArguments().remove(EXTRA_TITLE_BUTTON_CANCEL);
		}
		updateTitleButtonCancel();
		return this;
	}
	public DialogSimpleMessage setTitleButtonCancel(String text) {
		if (TextUtils.isEmpty(text)) {
			getArguments().remove(EXTRA_TITLE_BUTTON_CANCEL);
		} else {
			getArguments().putString(EXTRA_TITLE_BUTTON_CANCEL, text);
		}
		updateTitleButtonCancel();
		return this;
	}
	public DialogSimpleMessage updateTitleButtonCancel() {
		// mRootView is assigned by initContentView, so this does nothing before the content view
		// exists.
		if (mRootView != null) {
			Object o = getArguments().get(EXTRA_TITLE_BUTTON_CANCEL);
			View root = mRootView.findViewById(R.id.footer);
			// With no cancel title, the footer wraps its content, and OK gets zero weight and the
			// fixed single_button_min_width, so a lone OK button keeps that width instead of
			// stretching.
			if (o == null) {
				((LinearLayout.LayoutParams) root.getLayoutParams()).width = LinearLayout.LayoutParams.WRAP_CONTENT;
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mBtnOk.getLayoutParams();
				lp.weight =0;
				lp.width = getResources().getDimensionPixelSize(R.dimen.single_button_min_width);
				mBtnCancel.setVisibility(View.GONE);
				mBtnCancel.setText(null);
			} else {
				((LinearLayout.LayoutParams) root.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mBtnOk.getLayoutParams();
				lp.width = 0;
				lp.weight = 1;
				o = o instanceof Integer ? getString((Integer) o) : o;
				mBtnCancel.setText((CharSequence) o);
				mBtnCancel.setVisibility(View.VISIBLE);
			}
			// The layout params were edited in place, so both views must be asked to lay out again
			// before the change shows.
			root.requestLayout();
			mBtnOk.requestLayout();
		}
		return this;
	}

	public DialogSimpleMessage setShowEditText(boolean show) {
		getArguments().putBoolean(EXTRA_SHOW_EDIT_TEXT, show);
		updateEditTextVisibility();
		return this;
	}
	public DialogSimpleMessage updateEditTextVisibility() {

		if (mRootView != null) {
			View containerTextMessage = mRootView.findViewById(R.id.text_message_container);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) containerTextMessage.getLayoutParams();

			// The message container takes weight 0 while the input is visible and weight 1 while
			// it is hidden.
			if (getArguments().getBoolean(EXTRA_SHOW_EDIT_TEXT)) {
				mEditText.setVisibility(View.VISIBLE);
				lp.weight = 0;
			} else {
				mEditText.setVisibility(View.GONE);
				lp.weight = 1;
			}
			containerTextMessage.requestLayout();
		}
		return this;
	}
	public DialogSimpleMessage setEditTextMultilines(boolean multilines) {
		getArguments().putBoolean(EXTRA_EDIT_TEXT_MULTILINES, multilines);
		updateEditTextMultilines();
		return this;
	}
	public DialogSimpleMessage updateEditTextMultilines() {

		if (mEditText != null) {
			// Multi-line input combines the text class, the long-message variation and the
			// multi-line flag, and anchors text at the top left. Single-line input is centred
			// vertically.
			if (getArguments().getBoolean(EXTRA_EDIT_TEXT_MULTILINES)) {
				mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				mEditText.setGravity(Gravity.TOP | Gravity.LEFT);
			} else {
				mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
				mEditText.setGravity(Gravity.CENTER_VERTICAL);
			}
		}
		return this;
	}
	public DialogSimpleMessage setEditTextLines(int lines) {
		getArguments().putInt(EXTRA_EDIT_TEXT_LINES, lines);
		updateEditTextLines();
		return this;
	}
	public DialogSimpleMessage updateEditTextLines() {

		if (mEditText != null) {
			// Without an explicit line count, the input is set to one line.
			if (getArguments().containsKey(EXTRA_EDIT_TEXT_LINES)) {
				mEditText.setLines(getArguments().getInt(EXTRA_EDIT_TEXT_LINES));
			} else {
				mEditText.setLines(1);
			}
		}
		return this;
	}
	public CharSequence getEditTextValue() {
		// Returns null until the content view has been built.
		return mEditText != null ? mEditText.getText() : null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_Dialog_Light);
		// Window features must be requested before setContentView. The icon drawable is set only
		// after the content is in place.
		if (getArguments().containsKey(EXTRA_ICON_ID)) {
			dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		}
		if (!getArguments().containsKey(EXTRA_TITLE)) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		dialog.setContentView(initContentView(dialog.getLayoutInflater(), null));
		if (getArguments().containsKey(EXTRA_ICON_ID)) {
			dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, getArguments().getInt(EXTRA_ICON_ID));
		}
		updateTitle(dialog);
		return dialog;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When shown as a dialog, onCreateDialog has already built the content, so returning null
		// avoids inflating a second copy. When the fragment is embedded without a dialog, the
		// content is inflated here.
		return getDialog() != null ? null : initContentView(inflater, container);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views exist by now, so each stored argument except the title is pushed into them.
		// The title is handled in onCreateDialog.
		updateMessage();
		updateEditTextVisibility();
		updateEditTextMultilines();
		updateEditTextLines();
		updateTitleButtonCancel();
		updateTitleButtonOk();
	}
	private View initContentView(LayoutInflater inflater, ViewGroup container) {
		mRootView = inflater.inflate(R.layout.fragment_simple_dialog_message, container, false);
		mTextMessage = (TextView) mRootView.findViewById(R.id.text_message);
		mEditText = (EditText) mRootView.findViewById(R.id.edit);
		mBtnCancel = (TextView) mRootView.findViewById(R.id.button_cancel);
		mBtnOk = (TextView) mRootView.findViewById(R.id.button_ok);

		// Both buttons share one listener, which dispatches by view id.
		mBtnCancel.setOnClickListener(mButtonsOnClickListener);
		mBtnOk.setOnClickListener(mButtonsOnClickListener);
		return mRootView;
	}
	public DialogSimpleMessage show(FragmentManager fm) {
		// Uses the uptime in milliseconds as the fragment tag, so calls made in different
		// milliseconds get different tags.
		show(fm, Long.toString(SystemClock.uptimeMillis()));
		return this;
	}

	private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {

				case R.id.button_ok:
					if (getButtonOkOnClickListener() != null) {
						getButtonOkOnClickListener().onClick(v);
					}
					break;

				case R.id.button_cancel:
					if (getButtonCancelOnClickListener() != null) {
						getButtonCancelOnClickListener().onClick(v);
					}
					break;
			}
			// Runs after either branch, whether or not a caller listener was set, so a caller's
			// listener always runs before the dialog closes.
			dismiss();
		}
	};

	public DialogSimpleMessage setButtonCancelOnClickListener(View.OnClickListener onClickListener) {
		mButtonCancelOnClickListener = onClickListener;
		return this;
	}
	/**
	 * The getter is protected, so a subclass can override it to supply a listener instead of
	 * calling the setter.
	 */
	protected View.OnClickListener getButtonCancelOnClickListener() {
		return mButtonCancelOnClickListener;
	}

	public DialogSimpleMessage setButtonOkOnClickListener(View.OnClickListener onClickListener) {
		mButtonOkOnClickListener = onClickListener;
		return this;
	}
	protected View.OnClickListener getButtonOkOnClickListener() {
		return mButtonOkOnClickListener;
	}
}
