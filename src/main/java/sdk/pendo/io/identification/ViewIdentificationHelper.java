/*
 * Builds identification records for Android views and compares two records to decide whether they
 * describe the same view. buildIdentification gathers the predicate, tag, optional texts and
 * accessibility, the ids of the view and its ancestors, child count, list and drawer flags, index
 * in parent and class name. fillLegacyTexts fills the separate legacy text block of an existing
 * identification from the view's own text, a title text view, or texts collected from a clickable
 * view's hierarchy. matchScore diffs two identifications and turns the differing fields into a
 * match flag and a score. All three methods are static synchronized, so they hold the class lock
 * and never run concurrently with each other.
 */
package sdk.pendo.io.identification;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import sdk.pendo.io.events.ConditionData;
import sdk.pendo.io.events.IdentificationData;
import sdk.pendo.io.utilities.ConditionChecker;
import sdk.pendo.io.utilities.ViewTypeChecker;
import sdk.pendo.io.utilities.ViewUtils;
import sdk.pendo.io.comparison.DiffEntry;
import sdk.pendo.io.comparison.IdentificationDiff;
import sdk.pendo.io.tuples.ResultPair;

public final class ViewIdentificationHelper {

	/**
	 *  Fills the legacy text and accessibility values of the identification from the view's text or accessibility data.
	 *  NB: Aims to fill only legacy values.
	 */
	public static synchronized IdentificationData fillLegacyTexts(View view, IdentificationData identification) {
		IdentificationData.LegacyTexts legacyTexts = identification.getLegacyTexts();

		// EditText is a TextView subclass, so it is excluded explicitly and its editable content
		// is never taken as text.
		if(view instanceof TextView && !(view instanceof EditText)) {
			legacyTexts.setText(((TextView)view).getText().toString());
		}

		if (ViewUtils.hasTitleTextView(view)) {
			TextView titleTextView = ViewUtils.findTitleTextView(view, true);
			if (titleTextView != null && titleTextView.getText() != null && !TextUtils.isEmpty(legacyTexts.getLegacyTextBase64())) {
				legacyTexts.setText(titleTextView.getText().toString().trim());
			}
		}

		// Clickable view still without text: collect the texts of its hierarchy
		if (view.isClickable() && TextUtils.isEmpty(legacyTexts.getLegacyTextBase64())) {

			ViewUtils.TextCollector collector = new ViewUtils.TextCollector();
			ViewUtils.collectLegacyTexts(view, true, collector, true);

			if (collector.getText() != null) {
				legacyTexts.setText(collector.getText().trim());
			}

			if (collector.getAccessibility() != null) {
				legacyTexts.setAccessibilityData(collector.getAccessibility());
			}

			if (collector.getNestedTexts() != null && collector.getNestedTexts().size() > 1) {
				legacyTexts.setNestedTexts(collector.getNestedTexts());
			}
		}

		String viewDescription = ViewUtils.getAccessibilityText(view);

		// The view's own description is used only when no legacy accessibility was set, so a value
		// collected from the hierarchy above takes precedence.
		if (!TextUtils.isEmpty(viewDescription) && legacyTexts.getLegacyAccessibilityBase64() == null) {
			legacyTexts.setAccessibilityData(viewDescription);
		}

		return identification;
	}

	public static synchronized ResultPair<Boolean, Integer> matchScore(IdentificationData identification1,
													   IdentificationData identification2,
													   boolean isSameActivity,
													   ConditionData conditionData) {

		IdentificationDiff diff = identification1.diff(identification2);
		int score = 100;

		if (diff.getDiffCount() == 0 && !ConditionChecker.hasConditions(conditionData)) {
			return ResultPair.of(true, 100);
		}

		// Fields in the second group reject at once with score 0, idOfParents rejects only across
		// activities, each childCount difference costs 5, and any other field name is ignored.
		// Example: one childCount difference gives 95, still a match.
		for (DiffEntry d : diff.getEntries()) {

			String fieldName = d.getFieldName();
			if (fieldName == null) {
				continue;
			}

			switch (fieldName) {
				case "idOfParents":
					if (!isSameActivity) {
						return ResultPair.of(false, 0);
					}
					break;
				case "parentId":
				case "indexInParent":
				case "id":
				case "type":
				case "text":
				case "RAPredicate":
				case "label":

					return ResultPair.of(false, 0);
				case "childCount":
					score -= 5;
					break;
			}
		}

		// Only childCount lowers the score, so six such entries still give 70 and a match, while a
		// seventh gives 65 and fails.
		boolean match = score >= 70;

		return ResultPair.of(match, score);
	}

	public static synchronized IdentificationData buildIdentification(View view,
											  Boolean collectText,
											  Boolean deep) {

		IdentificationData identification = new IdentificationData();

		// A null view yields an empty identification rather than null.
		if (view == null) {
			return identification;
		}

		identification.setPredicate(view);
		identification.retrieveViewTag(view);

		// collectText and deep are boxed Booleans that get unboxed, so passing null throws a
		// NullPointerException.
		if (collectText) {
			if(view instanceof TextView && !(view instanceof EditText)) {
				identification.setText(((TextView) view).getText().toString());
			}

			if (ViewUtils.hasTitleTextView(view)) {
				TextView titleTextView = ViewUtils.getTitleTextView(view);
				// The title is used only when no text was set yet, so the view's own text wins
				// over its title.
				if (titleTextView != null && titleTextView.getText() != null  && TextUtils.isEmpty(identification.getTextBase64())) {
					identification.setText(titleTextView.getText().toString().trim());
				}
			}

			if (TextUtils.isEmpty(identification.getAccessibilityBase64())) {
				String accContentDesc = ViewUtils.getAccessibilityText(view);
				if (!TextUtils.isEmpty(accContentDesc)) {
					identification.setAccessibility(accContentDesc);
				}
			}

			if(ViewTypeChecker.shouldCollectTexts(view)) {

				ViewUtils.TextCollector collector = new ViewUtils.TextCollector();

				ViewUtils.collectTexts(view, deep, collector);

				// Collected values only fill gaps, so text and accessibility found earlier take
				// precedence.
				if (collector.getText() != null && TextUtils.isEmpty(identification.getTextBase64())) {
					identification.setText(collector.getText().trim());
				}

				if (collector.getAccessibility() != null && TextUtils.isEmpty(identification.getAccessibilityBase64())) {
					identification.setAccessibility(collector.getAccessibility());
				}

				// Nested texts are stored only for deep collection.
				if (deep && collector.getNestedTexts() != null && collector.getNestedTexts().size() > 1) {
					identification.setNestedTexts(collector.getNestedTexts());
				}
			}
		}

		String id = ViewUtils.getViewId(view);
		if (id != null) {
			identification.setId(id);
		}

		ViewParent viewParent = view.getParent();
		ArrayList<String> idsOfParents = new ArrayList<>();
		// Walks up to the root, nearest ancestor first; non-View parents and ancestors without an
		// id are skipped, but the walk continues past them.
		while (viewParent != null) {
			if (viewParent instanceof View) {
				String idOfParent = ViewUtils.getViewId((View) viewParent);
				if (idOfParent != null) {
					idsOfParents.add(idOfParent);
				}
			}
			viewParent = viewParent.getParent();
		}

		identification.setIdOfParents(idsOfParents);

		if (view instanceof ViewGroup) {
			identification.setChildCount(((ViewGroup) view).getChildCount());
		}

		if (ViewUtils.isInsideList(view)) {
			identification.setInsideList(true);
		}

		ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup) {
			int childIndex = ((ViewGroup) parent).indexOfChild(view);
			// indexOfChild returns -1 when the parent does not list this view, and then the index
			// is left unset.
			if (childIndex != -1) {
				identification.setIndexInParent(childIndex);
			}
		}

		if (ViewUtils.isInsideDrawer()) {
			identification.setInsideDrawer(true);
		}

		if (ViewUtils.isList(view)) {
			identification.setIsList(true);
		}

		// The simple class name is used, so classes with the same name in different packages
		// compare equal on type.
		identification.setType(view.getClass().getSimpleName());

		return identification;
	}
}
