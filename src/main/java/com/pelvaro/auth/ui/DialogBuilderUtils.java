/*
 * Answers questions about a generic forms requirement array for the credential dialog, and finds
 * views inside its inflated templates. A requirement counts as an input when its input is set and
 * as a label when it has only a label; the type and placement tests build on these two.
 * orderRequirements drops labels tied to inputs, which labelsByCredential hands back keyed by
 * credential id. The placement and next-field methods compare requirements by reference, so they
 * expect elements of the same array. The view finders search depth-first and match subclasses too.
 */
package com.pelvaro.auth.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvaro.auth.genericforms.GenericFormsButtonInput;
import com.pelvaro.auth.genericforms.GenericFormsCheckBoxInput;
import com.pelvaro.auth.genericforms.GenericFormsComboBoxInput;
import com.pelvaro.auth.genericforms.GenericFormsLabel;
import com.pelvaro.auth.genericforms.GenericFormsMultiComboBoxInput;
import com.pelvaro.auth.genericforms.GenericFormsRadioButtonInput;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.genericforms.GenericFormsTextInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How the credential dialog reads a generic forms requirement list: the kind of each requirement,
 * its place in the dialog, and the views of the dialog's templates.
 */
public final class DialogBuilderUtils {

    /**
     * getInputType maps each generic forms input class to one of these; Unknown covers a null
     * input and any other class.
     */
    public enum InputType { TextInput, CheckBox, Button, ComboBox, MultiComboBox, RadioButton, Unknown }

    /**
     * getLabelType matches a label's type string to these names ignoring case, so "heading2" gives
     * Heading2; Image is chosen first by isImage, and a missing or unmatched type gives Unknown.
     */
    public enum LabelType { Heading, Heading2, Confirmation, Plain, Warning, Error, Information, None, Image, Hyperlink, Unknown }

    /**
     * LinkButton: a button shown as a link; the last three of the trailing buttons are the
     * dialog's own (the last one positive); other trailing buttons end the content.
     */
    public enum ButtonPlacement { LinkButton, MidContentButton, EndContentButton, DialogNeutral, DialogNegative, DialogPositive }

    private DialogBuilderUtils() {
    }

    /** A form with no requirement, or an input with no credential id to answer to, cannot be shown. */
    public static void validate(GenericFormsRequirement[] requirements) {
        // A validated array has at least one element and no null ones.
        if (requirements == null || requirements.length == 0) {
            throw new IllegalArgumentException("No requirements to show");
        }
        for (GenericFormsRequirement requirement : requirements) {
            // A null element fails here before isInput would dereference it; labels, and inputs
            // carrying a credential id, pass.
            if (requirement == null || (isInput(requirement) && !hasCredential(requirement))) {
                throw new IllegalArgumentException("Input requirement without a credential id: " + requirement);
            }
        }
    }

    public static boolean hasCredential(GenericFormsRequirement requirement) {
        // Both the credential and its id must be set; an empty id string still counts.
        return requirement.credential != null && requirement.credential.id != null;
    }

    public static boolean isInput(GenericFormsRequirement requirement) {
        return requirement.input != null;
    }

    /** An input the dialog fills from a view, so automation can find and fill it too. */
    public static boolean hasInput(GenericFormsRequirement requirement) {
        // Null-safe, unlike isInput and hasCredential, which dereference the requirement.
        return requirement != null && isInput(requirement) && hasCredential(requirement);
    }

    public static boolean isAutomationSupported(GenericFormsRequirement requirement) {
        return hasInput(requirement);
    }

    public static boolean isButton(GenericFormsRequirement requirement) {
        // instanceof is false for a null input, so labels never count as buttons and
        // countSubmitInputs skips them.
        return requirement.input instanceof GenericFormsButtonInput;
    }

    public static boolean isLabel(GenericFormsRequirement requirement) {
        // Any set input makes the requirement a non-label, even when it also carries a label.
        return requirement.input == null && requirement.label != null;
    }

    public static boolean isError(GenericFormsLabel label) {
        // Null-safe, and matches the type case-insensitively.
        return label != null && "error".equalsIgnoreCase(label.type);
    }

    public static boolean isImage(GenericFormsRequirement requirement) {
        // A label counts as an image either by its type or just by carrying binary media, whatever
        // its type says; getLabelType runs this test before any other.
        return requirement.label != null && ("image".equalsIgnoreCase(requirement.label.type) || requirement.label.binaryMedia != null);
    }

    /** The dialog's title: a heading with no input. */
    public static boolean isTitle(GenericFormsRequirement requirement) {
        // The label type must be "heading" ignoring case; "heading2" gives Heading2 and is not a
        // title.
        return isLabel(requirement) && getLabelType(requirement) == LabelType.Heading;
    }

    /** An input's label shown as text of its own beside the input, rather than as the input's hint. */
    public static boolean isInlineLabel(GenericFormsRequirement requirement) {
        // A null label type or "none" keeps the label from being separate text, and image labels
        // are excluded.
        return isInput(requirement) && requirement.label != null && requirement.label.type != null
                && !"none".equalsIgnoreCase(requirement.label.type) && !isImage(requirement);
    }

    public static InputType getInputType(GenericFormsRequirement requirement) {
        Object input = requirement.input;
        if (input instanceof GenericFormsTextInput) {
            return InputType.TextInput;
        } else if (input instanceof GenericFormsCheckBoxInput) {
            return InputType.CheckBox;
        } else if (input instanceof GenericFormsButtonInput) {
            return InputType.Button;
        } else if (input instanceof GenericFormsComboBoxInput) {
            return InputType.ComboBox;
        } else if (input instanceof GenericFormsMultiComboBoxInput) {
            return InputType.MultiComboBox;
        } else if (input instanceof GenericFormsRadioButtonInput) {
            return InputType.RadioButton;
        }
        return InputType.Unknown;
    }

    public static LabelType getLabelType(GenericFormsRequirement requirement) {
        if (isImage(requirement)) {
            return LabelType.Image;
        }
        // equalsIgnoreCase against a null type is false for every name, so a label without a type
        // falls through to Unknown.
        String type = requirement.label == null ? null : requirement.label.type;
        for (LabelType each : LabelType.values()) {
            if (each.name().equalsIgnoreCase(type)) {
                return each;
            }
        }
        return LabelType.Unknown;
    }

    /** The labels that point at inputs (their highlight fields), by the input's credential id. */
    public static Map<String, GenericFormsLabel> labelsByCredential(GenericFormsRequirement[] requirements) {
        Map<String, GenericFormsLabel> labels = new HashMap<>();
        for (GenericFormsRequirement requirement : requirements) {
            // When two labels highlight the same credential id, the later one in the array
            // replaces the earlier one in the map.
            if (isLabel(requirement) && requirement.label.highlightFields != null) {
                for (String credentialId : requirement.label.highlightFields) {
                    labels.put(credentialId, requirement.label);
                }
            }
        }
        return labels;
    }

    /**
     * The requirements as the dialog shows them: the first heading leads as the title, and labels
     * that point at inputs are left to those inputs.
     */
    public static GenericFormsRequirement[] orderRequirements(GenericFormsRequirement[] requirements) {
        List<GenericFormsRequirement> ordered = new ArrayList<>();
        GenericFormsRequirement title = null;
        for (GenericFormsRequirement requirement : requirements) {
            // Only the first heading is lifted to the front; later headings stay where they are.
            // Example: [plain label A, heading H, text T, label L highlighting T] gives [H, A, T],
            // with L reachable through labelsByCredential.
            if (title == null && isTitle(requirement)) {
                title = requirement;
            } else if (!isLabel(requirement) || requirement.label.highlightFields == null || requirement.label.highlightFields.length == 0) {
                ordered.add(requirement);
            }
        }
        if (title != null) {
            ordered.add(0, title);
        }
        return ordered.toArray(new GenericFormsRequirement[0]);
    }

    public static boolean isLastRequirement(GenericFormsRequirement[] requirements, GenericFormsRequirement requirement) {
        // Compares by reference, so an equal but distinct requirement object is not the last.
        return requirements.length > 0 && requirements[requirements.length - 1] == requirement;
    }

    public static ButtonPlacement getButtonPlacement(GenericFormsRequirement[] requirements, GenericFormsRequirement requirement) {
        // A hyperlink label makes any requirement a link button before its position is looked at.
        if (requirement.label != null && "hyperlink".equalsIgnoreCase(requirement.label.type)) {
            return ButtonPlacement.LinkButton;
        }
        boolean after = false;
        int buttonsAfter = 0;
        // The loop counts the buttons after the requirement and stops as soon as anything else
        // follows it; the requirement itself is not counted because after is set only at the end
        // of its own pass.
        for (GenericFormsRequirement each : requirements) {
            if (after && !isButton(each)) {
                return ButtonPlacement.MidContentButton;
            }
            buttonsAfter += after ? 1 : 0;
            after |= each == requirement;
        }
        ButtonPlacement[] dialogButtons = { ButtonPlacement.DialogPositive, ButtonPlacement.DialogNegative, ButtonPlacement.DialogNeutral };
        // Counting back from the end: with [text, b1, b2, b3, b4], b4 is DialogPositive, b3
        // DialogNegative, b2 DialogNeutral and b1 EndContentButton. A requirement not found in the
        // array leaves the count at 0 and gets DialogPositive.
        return buttonsAfter < dialogButtons.length ? dialogButtons[buttonsAfter] : ButtonPlacement.EndContentButton;
    }

    /** The buttons that submit the form. */
    public static int countSubmitInputs(GenericFormsRequirement[] requirements) {
        // Counts every button, whether or not it has a credential id.
        int count = 0;
        for (GenericFormsRequirement requirement : requirements) {
            if (isButton(requirement)) {
                count++;
            }
        }
        return count;
    }

    public static String getSubmitCredentialId(GenericFormsRequirement[] requirements) {
        for (GenericFormsRequirement requirement : requirements) {
            // The first button with a credential id wins; the result is null when no button has
            // one, even if buttons exist.
            if (isButton(requirement) && hasCredential(requirement)) {
                return requirement.credential.id;
            }
        }
        return null;
    }

    /** A text input follows this one. */
    public static boolean hasNextField(GenericFormsRequirement[] requirements, GenericFormsRequirement requirement) {
        boolean after = false;
        for (GenericFormsRequirement each : requirements) {
            // Only text inputs count as next fields; check boxes, combo boxes and buttons after it
            // are passed over. A requirement not in the array never sets after, so the result is
            // false.
            if (after && getInputType(each) == InputType.TextInput) {
                return true;
            }
            after |= each == requirement;
        }
        return false;
    }

    /** The last text input: done on its keyboard submits the form. */
    public static boolean isSubmitField(GenericFormsRequirement[] requirements, GenericFormsRequirement requirement) {
        // Example: with [text U, text P, button], P is the submit field and U is not; a non-text
        // input is never one.
        return getInputType(requirement) == InputType.TextInput && !hasNextField(requirements, requirement);
    }

    /** The first view of the type in the tree under view, view itself included. */
    public static View findViewOfType(View view, Class<?> type) {
        // Class.isInstance matches subclasses, so a search for Button also finds a CheckBox or
        // RadioButton, which Android derives from Button.
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first: a child's whole subtree is searched before the next child, so the first
            // match in layout order wins, not the shallowest.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findViewOfType(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The radio group of a template, or the template's own layout when it has none. */
    @SuppressWarnings("unchecked")
    public static <T extends ViewGroup> T getGroup(View view) {
        View group = findViewOfType(view, RadioGroup.class);
        // The unchecked cast trusts the caller's T; without a radio group the template view itself
        // is returned.
        return (T) (group != null ? group : view);
    }

    public static RadioButton findRadioButton(View view) {
        return (RadioButton) findViewOfType(view, RadioButton.class);
    }

    public static Button findButton(View view) {
        return (Button) findViewOfType(view, Button.class);
    }

    public static CheckBox findCheckBox(View view) {
        return (CheckBox) findViewOfType(view, CheckBox.class);
    }

    public static Spinner findSpinner(View view) {
        return (Spinner) findViewOfType(view, Spinner.class);
    }

    public static MultiSelectSpinner findMultiSelectSpinner(View view) {
        return (MultiSelectSpinner) findViewOfType(view, MultiSelectSpinner.class);
    }

    public static EditText findEditText(View view) {
        return (EditText) findViewOfType(view, EditText.class);
    }

    public static TextView findTextView(View view, int id) {
        View found = view.findViewById(id);
        // When the id is missing or names a view that is not a TextView, the first TextView in the
        // tree is used; that search also matches Button and EditText, which derive from TextView,
        // and may return null.
        return found instanceof TextView ? (TextView) found : (TextView) findViewOfType(view, TextView.class);
    }
}
