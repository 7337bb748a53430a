/*
 * Text view with the same dark-theme color swap as MagicTextView that recovers when the platform's
 * measurement throws. Spanned text is copied and padded with spaces around its spans until a
 * measurement passes, and then those spaces are removed one at a time wherever measuring still
 * passes. Text without spans, or spans that never measure, is measured again as a plain string.
 * Each attempt calls setText, so recovery can change the displayed text.
 */
package com.quavoto.views;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quavoto.inhalerlite.Utils;
import com.quavoto.inhalerlite.Lounge;
import com.quavoto.inhalerlite.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MyTextView extends TextView {
	private Context context;

	public MyTextView(Context context) {
		super(context);
		this.context = context;
		updateTextColor();
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		updateTextColor();
	}

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		updateTextColor();
	}

	private void updateTextColor() {
		if (Lounge.darkThemeEnabled) {
			int currentTextColor = getCurrentTextColor();
			if (currentTextColor == this.context.getResources().getColor(
					R.color.text_primary)
					|| currentTextColor == this.context.getResources()
							.getColor(R.color.text_primary_light)) {
				// Set light color
				this.setTextColor(Color.WHITE);
			} else {
				// Set gray color
				this.setTextColor(0xaaffffff);
			}
		}
	}

	/**
	 * If base measuring throws, it retries by padding spans with spaces. Exceptions from that path
	 * are swallowed; if the fallback fails too, the default size is set, so onMeasure never throws
	 * from here.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (Exception ex) {
			measureWithSpans(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * The builder copies the text, so the padding edits never alter the object returned by
	 * getText. Any exception in the recovery path falls through to the default-size measurement.
	 */
	private void measureWithSpans(final int w, final int h) {
		try {
			CharSequence ellipsedText = getText();

			if (ellipsedText instanceof Spanned) {
				SpannableStringBuilder builder = new SpannableStringBuilder(ellipsedText);
				measureSpans(builder, w, h);
			}
			else {
				measurePlainText(w, h);
			}
		}
		catch (Exception ex) {
			setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), w), getDefaultSize(getSuggestedMinimumHeight(), h));
			return;
		}
	}

	/**
	 * First tries dropping the space after each trailing-padded span, then the space before each
	 * leading-padded span. It remeasures after every deletion and puts the space back when that
	 * throws IndexOutOfBoundsException.
	 */
	private void trimSpanSpaces(int w, int h, SpannableStringBuilder builder,
			SpanInsertions insertions) {
		try {
			Iterator<Object> iterator;
			iterator = insertions.trailingSpans.iterator();

			while (iterator.hasNext()) {
				Object span = iterator.next();
				int end = builder.getSpanEnd(span);
				builder.delete(end, end + 1);
				try {
					measureAndSetText(builder, w, h);
				} catch (IndexOutOfBoundsException ex) {
					builder.insert(end, " ");
				}
			}

			// Each leading-space attempt resets this, so it reflects only the last one; with no
			// leading spans it stays true.
			boolean failedAtLeastOnce = true;

			iterator = insertions.leadingSpans.iterator();
			while (iterator.hasNext()) {
				Object span = iterator.next();
				int start = builder.getSpanStart(span);
				builder.delete(start - 1, start);
				try {
					measureAndSetText(builder, w, h);
					failedAtLeastOnce = false;
				} catch (IndexOutOfBoundsException ex) {
					builder.insert(start - 1, " ");
					failedAtLeastOnce = true;
				}
			}

			// After a failed attempt the view still holds the text without the space, so the
			// builder with the space restored is set and measured again.
			if (failedAtLeastOnce) {
				setText(builder);
				super.onMeasure(w, h);
			}
		}
		catch (Exception ex) {
			return;
		}
	}

	private void measureSpans(SpannableStringBuilder builder, final int w,
			final int h) {
		System.currentTimeMillis();

		SpanInsertions spanInsertions = findSpaceSpans(builder, w, h);

		// applied is true only when a padding step measured without error, and the lists are
		// non-null only then.
		if (spanInsertions.applied) {
			trimSpanSpaces(w, h, builder, spanInsertions);
		} else {
			measurePlainText(w, h);
		}
	}

	/**
	 * Sets the text, then measures it. Failures are logged and rethrown, so callers see them.
	 */
	private void measureAndSetText(CharSequence text, int w, int h) {
		try {
			setText(text);
			super.onMeasure(w, h);
		} catch (Exception ex) {
			Utils.logError("MyTextView: " + ex.getMessage());
			throw ex;
		}
	}

	/**
	 * false=probably whitespace
	 */
	private boolean isNotSpaceAt(CharSequence text, int pos) {
		// Positions before the start or past the end count as not a space, so a span touching
		// either edge gets padded there. For example, a span starting at 0 checks position -1 and
		// receives a leading space.
		if (pos < 0) {
			return true;
		}

		try {
			return text.charAt(pos) != ' ';
		} catch (Exception ex) {
			return true;
		}
	}

	private SpanInsertions findSpaceSpans(SpannableStringBuilder builder,
			int w, int h) {
		Object[] spans = builder.getSpans(0, builder.length(), Object.class);

		List<Object> leftSpaced = new ArrayList<Object>(spans.length);
		List<Object> rightSpaced = new ArrayList<Object>(spans.length);

		// Padding accumulates: spans that still fail keep their spaces while the next span is
		// padded, and the first success returns both lists. Only IndexOutOfBoundsException moves
		// on; other exceptions leave this method.
		for (Object span : spans) {
			int start = builder.getSpanStart(span);
			if (isNotSpaceAt(builder, start - 1)) {
				builder.insert(start, " ");
				leftSpaced.add(span);
			}

			int end = builder.getSpanEnd(span);
			if (isNotSpaceAt(builder, end)) {
				builder.insert(end, " ");
				rightSpaced.add(span);
			}

			try {
				measureAndSetText(builder, w, h);
				return SpanInsertions.of(leftSpaced, rightSpaced); // Success !
			} catch (IndexOutOfBoundsException ex) {
			}
		}

		return SpanInsertions.empty(); // Failure
	}

	private void measurePlainText(final int w, final int h) {
		// toString drops all spans. After a failed padding pass, getText already holds the
		// space-padded copy.
		CharSequence text = getText().toString();
		measureAndSetText(text, w, h);
	}

	/**
	 * Records which spans got a space before or after them, and whether measuring succeeded.
	 */
	private static class SpanInsertions {
		public final boolean applied;
		public final List<Object> leadingSpans;
		public final List<Object> trailingSpans;
	
		private SpanInsertions(boolean applied, List<Object> leadingSpans, List<Object> trailingSpans) {
			this.applied = applied;
			this.leadingSpans = leadingSpans;
			this.trailingSpans = trailingSpans;
		}
	
		public static SpanInsertions empty() {
			return new SpanInsertions(false, null, null);
		}
	
		public static SpanInsertions of(List<Object> leadingSpans, List<Object> trailingSpans) {
			return new SpanInsertions(true, leadingSpans, trailingSpans);
		}
	}

}
