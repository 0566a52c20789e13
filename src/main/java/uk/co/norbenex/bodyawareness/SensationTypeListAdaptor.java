/*
 * Builds one list row per sensation type: getView puts the type's display name on a compound
 * button and tints a circle drawable with the type's colour, reusing recycled rows through a
 * ViewsTag stored as the row's tag. When the parent is a ListView, the button's checked state
 * comes from the list's checked position, so selection is held by the ListView, not by this
 * adapter.
 */
package uk.co.norbenex.bodyawareness;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;

import uk.co.norbenex.R;

public class SensationTypeListAdaptor extends BaseAdapter {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = SensationTypeListAdaptor.class.getSimpleName();

	/**
	 * The array passed to the constructor is stored as given, so later changes to its elements
	 * show up on the next getView.
	 */
	private SensationType mSensations[];

	public SensationTypeListAdaptor(SensationType sensations[]) {
		mSensations = sensations;
	}

	@Override
	public int getCount() {
		return mSensations.length;
	}

	@Override
	public Object getItem(int position) {
		return mSensations[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuse the given view, or inflate a new one if none is provided.
		ViewsTag views;
		// A recycled view whose tag is not a ViewsTag is discarded and a fresh row is inflated
		// instead.
		if (convertView != null && convertView.getTag() instanceof ViewsTag) {
			views = (ViewsTag) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sensation_type, null);
			views = new ViewsTag(
					(CompoundButton) convertView.findViewById(R.id.sensation_type_button),
					((ImageView) convertView.findViewById(R.id.sensation_type_image_view)).getDrawable());
			convertView.setTag(views);
		}
		SensationType sensation = (SensationType) getItem(position);
		parent.getResources();
		views.compoundButton.setText(sensation.getDisplayNameString());
		// Set the colour on the drawable (not on the radio button).
		views.circleDrawable.setColorFilter(Color.parseColor(sensation.getColour()), PorterDuff.Mode.SRC_ATOP);
		// With any other parent the checked state is left untouched, so a recycled row keeps its
		// old state.
		if (parent instanceof ListView) {
			ListView listView = (ListView) parent;
			int selectionPositon = listView.getCheckedItemPosition();
			// With nothing checked the ListView returns INVALID_POSITION (-1), so every row is
			// unchecked.
			if (position == selectionPositon) {
				views.compoundButton.setChecked(true);
			} else {
				views.compoundButton.setChecked(false);
			}
		}
		return convertView;
	}

	/** Views attache to a view used in a list and that need changing as its datum item changes. */
	private class ViewsTag {
		CompoundButton compoundButton;
		Drawable circleDrawable;
		
		ViewsTag(CompoundButton compoundButton, Drawable drawable) {
			this.compoundButton = compoundButton;
			this.circleDrawable = drawable;
		}
	}
}
