/*
 * A TextView that shows timed captions. At construction it reads a raw text resource of lines
 * shaped like "start - end : text". setTextForMoment then picks the caption for a playback time in
 * seconds and sets its alpha so the caption fades in and out. stringForMoment and
 * geOpacityForMoment share a cursor, index, and mPreviousMoment, so later calls are expected to
 * pass equal or larger times; a smaller time restarts the scan at the first caption.
 */
package uk.co.norbenex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextFader extends TextView
{
	/**
	 * Number of parsed captions, equal to the size of each of the three parallel lists below.
	 */
	int mNumStrings;

	private Context mContext;
	private ArrayList<Float> mStartTimes;
	private ArrayList<Float> mEndTimes;
	private ArrayList<String> mStrings;
	private static final float fadeInTime = 1.3f;
	private static final float fadeOutTime = 1.3f;

	private float mPreviousMoment;
	private int index;

	private int mTextResourceId = -1;

	public TextFader(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextFader);
		mTextResourceId = a.getResourceId(R.styleable.TextFader_textResource, 0);
		a.recycle();
		initialise(context);
	}

	public TextFader(Context context)
	{
		super(context);
		initialise(context);
	}
	public TextFader(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextFader);
		mTextResourceId = a.getResourceId(R.styleable.TextFader_textResource, 0);
		a.recycle();
		initialise(context);
	}
	private void initialise(Context context)
	{
		mContext = context;
		setBackgroundColor(Color.parseColor("#80EDEDED"));
		setTextColor(Color.parseColor("#ffffff"));

		InputStream inputStream = getResources().openRawResource(mTextResourceId);
		byte[] buffer = null;
		try
		{
			buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		String wholeString = new String(buffer);

		// MULTILINE lets ^ match at each line start, and group 3 takes only the rest of that line;
		// "0.5 - 4 : Breathe in" yields start 0.5, end 4.0 and the string "\nBreathe in\n".
		Pattern pattern = Pattern.compile("^\\s*([0-9.]+)\\s*-\\s*([0-9.]+)\\s*:\\s*(.*)", Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(wholeString);

		mStartTimes = new ArrayList<Float>();
		mEndTimes = new ArrayList<Float>();
		mStrings = new ArrayList<String>();

		mNumStrings = 0;
		int from = 0;
		while(matcher.find(from))
		{
			mNumStrings++;
			float start = Float.valueOf(matcher.group(1));
			float end = Float.valueOf(matcher.group(2));
			mStartTimes.add(start);
			mEndTimes.add(end);
			String word = String.format("\n%1$s\n", matcher.group(3));
			mStrings.add(word);
			// find(from) resets the matcher and searches again from one character past the last
			// match start.
			from = matcher.start() + 1;
		}
	}


	public void setTextForMoment(float moment)
	{
		// The string lookup runs first and moves index to the current caption, and the time is
		// unchanged, so the opacity lookup below starts from that same caption.
		String string = this.stringForMoment(moment);
		this.setAlpha(this.geOpacityForMoment(moment));
		this.setText(string);
	}


	public String stringForMoment(float moment)
	{
		if(moment < mPreviousMoment)
			index = 0;

		mPreviousMoment = moment;

		while(index < mNumStrings)
		{
			float end = mEndTimes.get(index);
			float start = mStartTimes.get(index);

			// Picks the first caption whose end is after the moment; once past every end, the last
			// caption stays as the text.
			if(moment < end) return mStrings.get(index);

			index++;
		}
		return mStrings.get(mStrings.size() -1);
	}
	private float geOpacityForMoment(float moment)
	{
		if(moment < mPreviousMoment)
			index = 0;

		mPreviousMoment = moment;

		while(index < mNumStrings)
		{
			float end = mEndTimes.get(index);
			float start = mStartTimes.get(index);

			if(moment < start) return 0.0f;
			// For start 2 and end 10, alpha is (2.65 - 2) / 1.3 = 0.5 at 2.65, 1 at 5, and (10 -
			// 9.35) / 1.3 = 0.5 at 9.35.
			if(moment < (start + fadeInTime)) return (moment - start) / fadeInTime;
			if(moment < (end   - fadeOutTime)) return 1.0f;
			if(moment < end) return (end - moment) / fadeOutTime;

			index++;
		}
		return 0.0f;
	}
}
