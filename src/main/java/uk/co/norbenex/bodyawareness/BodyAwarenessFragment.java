/*
 * Body-map screen where the user marks sensations on a male or female body image and picks a type
 * for each one. A callback from the body view stores the sensation in mEditSensation and calls
 * moveBody, which slides the content aside to reveal a type list and a delete control. Choosing a
 * type, deleting or pressing back calls leaveEditMode, which slides it back. mSensationList is
 * counted to show the next action and is written out by getJSONRepresentation.
 */
package uk.co.norbenex.bodyawareness;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;

import com.norbenex.util.Gender;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import uk.co.norbenex.R;
import uk.co.norbenex.RebalanceListener;
import uk.co.norbenex.SyncedAudioTextFragment;
import uk.co.norbenex.bodyawareness.BodyView.Side;

public class BodyAwarenessFragment extends SyncedAudioTextFragment
	implements OnItemClickListener, BodySensationsListener, OnClickListener
{
	private static final boolean DEBUG_STATES = false;
	private static final String TAG = "BodyAwarenessFragment";

	private static final long EDIT_ANIMATION_DURATION_MILLIS = 300;
	private static final int MIN_SENSATIONS_LENGTH = 3;

	private static final String SHARED_PREFERENCES_NAME = "body_awareness_shared_prefs.xml";

	private ViewGroup mContentLayout;
	private ViewGroup mControlsLayout;
	private BodyView mBodyView;
	private ListView mSensationTypeListView;
	private View mDeleteView;
	/**
	 * Created in onCreate and handed to the body view in onCreateView; the retained instance keeps
	 * it across configuration changes.
	 */
	private List<Sensation> mSensationList;
	private SensationType[] mSensationTypes;
	private SensationTypeListAdaptor mSensationTypeListAdaptor;
	/**
	 * True between moveBody and leaveEditMode; onBack uses it to decide whether the back press is
	 * consumed.
	 */
	private boolean mInEditMode;
	/**
	 * Side the controls panel is docked on while editing; it is null outside edit mode.
	 */
	private Side mEditSide;
	/**
	 * Sensation being retyped or deleted; the body view callbacks set it, and it stays set after
	 * edit mode ends.
	 */
	private Sensation mEditSensation;
	/**
	 * Kept from onCreateOptionsMenu so the next action can be inflated later; both stay null when
	 * isForBodySensation hands the menu to the superclass.
	 */
	private MenuInflater mMenuInflator;
	private Menu mMenu;

	private RebalanceListener rebalanceListener = null;

	/**
	 * Supplies the sensation types and receives body taps; replace it through
	 * setBodySensationsListener before onCreateView, which reads it.
	 */
	private BodySensationsListener mBodySensationsListener = this;
	public boolean mWithGuide = true;
	public boolean isForBodySensation = false;

	private Gender mGender = Gender.MALE;

	public BodyAwarenessFragment() {

	}
	public BodyAwarenessFragment(boolean withGuides, Gender gender) {
		mGender = gender;
		mWithGuide = withGuides;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mSensationList = new ArrayList<Sensation>();

		// Retain this fragment across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflator, container, savedInstanceState);

		mContentView  = inflator.inflate(R.layout.screen_body_awareness, container, false);
		mGuideDisabled = !mWithGuide;
		this.initialize(inflator, container, savedInstanceState);
		mInEditMode = false;
		
		mControlsLayout = (ViewGroup) mContentView.findViewById(R.id.controls_layout);
		mSensationTypeListView = (ListView) mContentView.findViewById(R.id.sensation_type_list_view);
		mContentLayout = (ViewGroup) mContentView.findViewById(R.id.content_layout);
		mBodyView = (BodyView) mContentView.findViewById(R.id.body_view);
		mDeleteView = mContentView.findViewById(R.id.delete_view);


		if(mGuideDisabled) {
			View guideView = mContentView.findViewById(R.id.overlay_text_view);
			if (guideView != null) {
				guideView.setVisibility(View.GONE);
			}
		}

		mSensationTypes = mBodySensationsListener.getSensationTypes();

		// Types are read once per view creation, so a listener set after this point does not
		// change the list.
		mSensationTypeListView.setAdapter(mSensationTypeListAdaptor = new SensationTypeListAdaptor(mSensationTypes));

		mSensationTypeListView.setOnItemClickListener(this);
		mBodyView.setOnTapListener(mBodySensationsListener);
		// The list the fragment edits is passed here, and the fragment calls invalidate after each
		// change it makes.
		mBodyView.setSensations(mSensationList);

		int img = this.mGender == Gender.MALE ? R.drawable.male_body : R.drawable.female_body;
		mBodyView.setImageResource(img);

		mDeleteView.setOnClickListener(this);

		return mContentView;
	}

	public void setContext(Context context) {
		mContext = context;
	}
	public void setBodySensationsListener(BodySensationsListener listener) {
		mBodySensationsListener = listener;
	}
	public List<Sensation> getSensationList() {
		return mSensationList;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		this.setActionBar(R.string.title_body_awareness);
		this.setBackgroundResource(R.color.body_awareness_content_background_colour);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
	{
		// In the body-sensation flow the superclass builds the menu and mMenu stays null, which
		// turns off the next-action toggling in bvlOnNewSensation and onClick.
		if(this.isForBodySensation) {
			super.onCreateOptionsMenu(menu,menuInflater);
			return;
		}
		mMenu = menu;
		mMenuInflator = menuInflater;
		menuInflater.inflate(R.menu.common_next_action, mMenu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Next hides the panel and slides the content once by the panel width; with no
		// setFillAfter the content returns to its place when the animation ends, and the end
		// listener calls showHighlight(false).
		if (item.getItemId() == R.id.next_action)
		{
			mControlsLayout.setVisibility(View.GONE);
			LayoutParams layoutParams = (LayoutParams) mControlsLayout.getLayoutParams();
			// With mEditSide null, as outside edit mode, this takes the END branch and the width
			// is left positive.
			int gravity = Gravity.TOP | (mEditSide == Side.LEFT ? Gravity.START : Gravity.END);
			layoutParams.gravity = gravity;
			mControlsLayout.setLayoutParams(layoutParams);
			int width = mControlsLayout.getWidth();
			if (mEditSide == Side.RIGHT)
				width = -width;
			TranslateAnimation animation = new TranslateAnimation(0, width, 0, 0);
			animation.setDuration(EDIT_ANIMATION_DURATION_MILLIS);
			animation.setAnimationListener(new EnterEditModeAnimationListener(false));
			mContentLayout.startAnimation(animation);
			if (rebalanceListener != null) {
				rebalanceListener.bodyDidMoveWithAnimation(animation);
			}
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onBackKeyWasConsumed() {
		return this.onBack();
	}


	/**
	 * Needs mEditSensation to be set, since its type key decides which list row is checked.
	 */
	private void moveBody(Side side, boolean animateSensation)
	{
		mInEditMode = true;

		mBodyView.setInteractionEnabled(false);


		mControlsLayout.setVisibility(View.VISIBLE);

		mEditSide = side;

		LayoutParams layoutParams = (LayoutParams) mControlsLayout.getLayoutParams();
		int gravity = Gravity.TOP | (side == Side.LEFT ? Gravity.START : Gravity.END);
		layoutParams.gravity = gravity;
		mControlsLayout.setLayoutParams(layoutParams);

		// Row 0 stays checked when no listed type has a key equal to the sensation's type key.
		int checkedItemPosition = 0;
		for (int n = 0; n < mSensationTypes.length; n++)
		{
			if (mEditSensation.getType().key().equals(mSensationTypes[n].key()))
			{
				checkedItemPosition = n;
				break;
			}
		}

		mSensationTypeListView.setItemChecked(checkedItemPosition, true);
		mSensationTypeListView.setSelection(checkedItemPosition);

		// Example: a 300 px panel docked on the right slides the content from 0 to -300, and one
		// docked on the left slides it to +300, uncovering the panel; setFillAfter keeps the
		// content there until leaveEditMode moves it back.
		int width = mControlsLayout.getWidth();
		if (side == Side.RIGHT)
			width = -width;

		TranslateAnimation animation = new TranslateAnimation(0, width, 0, 0);
		animation.setDuration(EDIT_ANIMATION_DURATION_MILLIS);
		animation.setFillAfter(true);
		animation.setAnimationListener(new EnterEditModeAnimationListener(animateSensation));
		mContentLayout.startAnimation(animation);
		if (rebalanceListener != null) {
			rebalanceListener.bodyDidMoveWithAnimation(animation);
		}
	}
	/**
	 * Shows the body highlight only once the slide has finished; mAnimateSensation is true for new
	 * sensations and false for edits.
	 */
	private class EnterEditModeAnimationListener implements AnimationListener
	{
		private boolean mAnimateSensation;

		EnterEditModeAnimationListener(boolean animateSensation)
		{
			mAnimateSensation = animateSensation;
		}

		@Override public void onAnimationStart(Animation animation) { }
		@Override public void onAnimationRepeat(Animation animation) { }

		@Override
		public void onAnimationEnd(Animation animation)
		{
			mBodyView.showHighlight(mAnimateSensation);
		}
	}
	/**
	 * Hides the panel after the content has slid back; INVISIBLE rather than GONE keeps it laid
	 * out, so its width is still there for the next slide.
	 */
	private class ExitEditModeAnimationListener implements AnimationListener
	{
		@Override public void onAnimationStart(Animation animation) { }
		@Override public void onAnimationRepeat(Animation animation) { }

		@Override
		public void onAnimationEnd(Animation animation)
		{
			mControlsLayout.setVisibility(View.INVISIBLE);
		}
	}


	@Override
	public void bvlOnEditSensation(Side side, Sensation sensation)
	{
		mEditSensation = sensation;
		moveBody(side, false);
	}

	@Override
	public void bvlOnNewSensation(Side side, Sensation sensation)
	{
		mEditSensation = sensation;
		// When the listener allows advancing, this makes sure the next action exists and shows the
		// first action item; the MenuBuilder casts rely on the appcompat menu implementation.
		if (mBodySensationsListener.canAdvance() && mMenu != null)
		{
			if (((MenuBuilder) mMenu).getActionItems().size() < 1)
			{
				mMenuInflator.inflate(R.menu.common_next_action, mMenu);
			}
			MenuItemImpl item = ((MenuBuilder) mMenu).getActionItems().get(0);
			item.setVisible(true);
		}
		moveBody(side, true);
	}

	@Override
	public void bvlOnSingleTapUp()
	{
	}

	@Override
	public boolean canAdvance()
	{
		return mSensationList.size() >= MIN_SENSATIONS_LENGTH;
	}

	@Override
	public boolean canAddSensation()
	{
		return true;
	}

	@Override
	public SensationType[] getSensationTypes()
	{
		// Builds a new array on each call, in the map's insertion order.
		return BodySensationsListener.DEFAULT_SENSATIONS_MAP.values().toArray(new SensationType[0]);
	}

	/**
	 * Does nothing outside edit mode, so a second call from item click, delete or back has no
	 * effect.
	 */
	private void leaveEditMode()
	{
		if (!mInEditMode)
			return;
		mInEditMode = false;
		int width = mControlsLayout.getWidth();
		if (mEditSide == Side.RIGHT)
			width = -width;
		// Reverses the move made in moveBody, going from the panel offset back to 0; it uses the
		// side saved before mEditSide is cleared below.
		TranslateAnimation animation = new TranslateAnimation(width, 0, 0, 0);
		animation.setDuration(EDIT_ANIMATION_DURATION_MILLIS);
		animation.setAnimationListener(new ExitEditModeAnimationListener());
		mContentLayout.startAnimation(animation);
		if (rebalanceListener != null) {
			rebalanceListener.bodyDidMoveWithAnimation(animation);
		}
		mEditSide = null;

		mBodyView.clearHighlight();
		mBodyView.setInteractionEnabled(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == mSensationTypeListView) {
			if (mEditSensation != null) {
				mEditSensation.setType(mSensationTypes[position]);
				mSensationTypeListAdaptor.notifyDataSetChanged();
				mBodyView.invalidate();
				leaveEditMode();
			}
		} 
	}
	
	@Override
	public void onClick(View view) {
		if (view == mDeleteView) {
			if (mEditSensation != null) {
				mSensationList.remove(mEditSensation);
				mBodyView.invalidate();
				if (mSensationList.size() < MIN_SENSATIONS_LENGTH) {
					if (mMenu != null)
					{
						ArrayList<MenuItemImpl> items = ((MenuBuilder) mMenu).getActionItems();
						if (items.size() > 0)
						{
							MenuItemImpl item = ((MenuBuilder) mMenu).getActionItems().get(0);
							item.setVisible(false);
						}
					}
				}
				leaveEditMode();
			}
		}
	}
	/**
	 * Back only closes the panel and reports the press as consumed while in edit mode; otherwise
	 * it returns false.
	 */
	private boolean onBack() {
		if (mInEditMode) {
			leaveEditMode();
			return true;
		}
		return false;
	}

	public void setRebalanceListener(RebalanceListener listener) {
		rebalanceListener = listener;
	}

	/**
	 * Writes object members without outer braces, for placing inside a larger JSON object.
	 * Coordinates are divided by the view's current size, so a point at 150,100 in a 300x400 view
	 * gives {"xRight":0.5,"yDown":0.25,"type":"warm"}; a zero size, as before layout, gives
	 * Infinity or NaN.
	 */
	public String getJSONRepresentation() {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("\"bodyGender\":");
		stringBuilder.append("\"");
		stringBuilder.append(mGender);
		stringBuilder.append("\"");
		stringBuilder.append(",");

		stringBuilder.append("\"sensations\":[");
		float viewWidth = mBodyView.getWidth();
		float viewHeight = mBodyView.getHeight();

		Sensation sensation;
		// Empty before the first element and a comma after it, so no trailing comma is written.
		String separator = "";
		Iterator<Sensation> iterator = mSensationList.iterator();
		while (iterator.hasNext()) {
			sensation = iterator.next();

			stringBuilder.append(separator);
			stringBuilder.append("{");

			stringBuilder.append("\"xRight\":");
			stringBuilder.append(sensation.getImageX() / viewWidth);

			stringBuilder.append(",");
			stringBuilder.append("\"yDown\":");
			stringBuilder.append(sensation.getImageY() / viewHeight);

			stringBuilder.append(",");
			stringBuilder.append("\"type\":");
			stringBuilder.append("\"");
			stringBuilder.append(sensation.getType().key());
			stringBuilder.append("\"");

			stringBuilder.append("}");
			separator = ",";
		}
		stringBuilder.append(']');
		return stringBuilder.toString();
	}

	@Override
	public String getBackStackTag() {
		return BodyAwarenessFragment.TAG;
	}
}
