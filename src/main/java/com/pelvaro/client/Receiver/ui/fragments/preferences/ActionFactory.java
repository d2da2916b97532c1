/*
 * Builds the navigation directions that lead from the preferences screen to its sub-screens. The
 * static methods hand out fresh direction objects. The two store destinations need no arguments
 * and use ActionOnlyNavDirections. Each nested action class keeps its optional arguments in a raw
 * HashMap that chained setters fill. When navigation asks for arguments, getArguments copies each
 * known key into a Bundle and uses a per-key default for any key that was never set. equals and
 * hashCode cover the stored values and the action id, so two directions match when they target the
 * same action with the same stored values.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences;

import app.resources2.ViewIds;

import android.os.Bundle;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.pelvaro.client.Receiver.repository.storage.CSTStoreListData;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Declared abstract so it is not instantiated directly; it only holds the static factories and the
 * nested direction types.
 */
public abstract class ActionFactory {

    /**
     * Each call returns a new object with an empty argument map, so setters called on one instance
     * never affect another.
     */
    public static ToAdvancedAction toAdvancedAction(){
        return new ToAdvancedAction();
    }

    public static ToCstAction toCstAction(){
        return new ToCstAction();
    }

    public static ToDisplayAction toDisplayAction(){
        return new ToDisplayAction();
    }
    public static ToKeyboardAction toKeyboardAction(){
        return new ToKeyboardAction();
    }

    /**
     * Both store destinations carry no arguments, so a bare ActionOnlyNavDirections wrapping the
     * action id is enough.
     */
    public static NavDirections navigateToStoreSettings(){
        return new ActionOnlyNavDirections(ViewIds.actionToStoreSettings);
    }
 public static NavDirections navigateToStoreList(){
        return new ActionOnlyNavDirections(ViewIds.actionToStoreList);
    }
    public static ToShieldAction toShieldAction(){
        return new ToShieldAction();
    }

    public static ToWorkspaceHubAction toWorkspaceHubAction(){
        return new ToWorkspaceHubAction();
    }

    /**
     * Direction to the advanced screen, carrying a store id and two launch-origin flags.
     */
    public static class ToAdvancedAction implements NavDirections {
        /**
         * Holds only the keys a setter has stored. A missing key is what makes getArguments fall
         * back to its default, so nothing is pre-filled here.
         */
        private final HashMap arguments = new HashMap();

        /**
         * Private, so instances come only from ActionFactory.toAdvancedAction().
         */
        private ToAdvancedAction() {
        }


        /**
         * Precondition: setLaunchedFromAddStoreActivity must have run first. The stored Boolean is
         * unboxed, and an absent key gives null, which throws NullPointerException.
         */
        public boolean isLaunchedFromAddStoreActivity() {
            return (Boolean) this.arguments.get("isLaunchedFromAddStoreActivity");
        }

        @Override
        public int getActionId() {
            return ViewIds.actionBaseToAdvanced;
        }

    /**
     * Builds the bundle the destination reads. Every key is always written, taking the stored
     * value when present and a default otherwise, so the receiver never sees a missing key.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Bundle getArguments() {
        Bundle bundle = new Bundle();
        if (this.arguments.containsKey("storeId")) {
            bundle.putString("storeId", (String) this.arguments.get("storeId"));
        } else {
            // Fallback used whenever setStoreId was never called. The same fixed id string is the
            // default in every store-scoped action of this factory.
            bundle.putString("storeId", "d7f8e217-c12d-40c1-aad1-c902d6bf7a4c");
        }
        if (this.arguments.containsKey("isLaunchedFromStoreListActivity")) {
            bundle.putBoolean("isLaunchedFromStoreListActivity",
                    (Boolean) this.arguments.get("isLaunchedFromStoreListActivity"));
        } else {
            // Both launch flags default to false. For example, an action with only
            // setStoreId("s1") yields storeId=s1 with both flags false.
            bundle.putBoolean("isLaunchedFromStoreListActivity", false);
        }
        if (this.arguments.containsKey("isLaunchedFromAddStoreActivity")) {
            bundle.putBoolean("isLaunchedFromAddStoreActivity",
                    (Boolean) this.arguments.get("isLaunchedFromAddStoreActivity"));
        } else {
            bundle.putBoolean("isLaunchedFromAddStoreActivity", false);
        }
        return bundle;
    }


        /**
         * Same precondition as isLaunchedFromAddStoreActivity: unboxing an unset flag throws
         * NullPointerException.
         */
        public boolean isLaunchedFromStoreListActivity() {
            return (Boolean) this.arguments.get("isLaunchedFromStoreListActivity");
        }

        /**
         * Returns null, not the bundle's default id, when no store id was set.
         */
        public String getStoreId() {
            return (String) this.arguments.get("storeId");
        }


        /**
         * Compares key presence before values. An action with storeId set explicitly therefore
         * differs from one relying on the default, even if the strings match. The flag checks go
         * through the unboxing getters, so they need both flags set on both sides.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || this.getClass() != object.getClass()) {
                return false;
            }

            ToAdvancedAction that = (ToAdvancedAction) object;
            if (this.arguments.containsKey("storeId") != that.arguments.containsKey("storeId")) {
                return false;
            }
            // Null-safe value check: two null ids count as equal, while one null and one non-null
            // do not.
            if (this.getStoreId() != null ? !this.getStoreId().equals(that.getStoreId()) : that.getStoreId() != null) {
                return false;
            }
            if (this.arguments.containsKey("isLaunchedFromStoreListActivity") != that.arguments.containsKey(
                    "isLaunchedFromStoreListActivity")) {
                return false;
            }
            if (this.isLaunchedFromStoreListActivity() != that.isLaunchedFromStoreListActivity()) {
                return false;
            }
            if (this.arguments.containsKey("isLaunchedFromAddStoreActivity") != that.arguments.containsKey(
                    "isLaunchedFromAddStoreActivity")) {
                return false;
            }
            if (this.isLaunchedFromAddStoreActivity() != that.isLaunchedFromAddStoreActivity()) {
                return false;
            }
            if (this.getActionId() != that.getActionId()) {
                return false;
            }

            return true;
        }


        /**
         * Setters return this so calls chain, e.g.
         * toAdvancedAction().setStoreId(id).setLaunchedFromAddStoreActivity(true).
         */
        public ToAdvancedAction setLaunchedFromAddStoreActivity(boolean isLaunchedFromAddStoreActivity) {
            this.arguments.put("isLaunchedFromAddStoreActivity", isLaunchedFromAddStoreActivity);
            return this;
        }


        public ToAdvancedAction setLaunchedFromStoreListActivity(boolean isLaunchedFromStoreListActivity) {
            this.arguments.put("isLaunchedFromStoreListActivity", isLaunchedFromStoreListActivity);
            return this;
        }


        /**
         * Rejects null up front so the bundle never carries a null storeId. To get the default id,
         * skip this call instead.
         */
        public ToAdvancedAction setStoreId(String storeId) {
            if (storeId == null) {
                throw new IllegalArgumentException("Argument \"storeId\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("storeId", storeId);
            return this;
        }

        /**
         * Combines the fields with the multiply-by-31 scheme, in the same order equals checks
         * them; each flag adds 1 or 0. Example with no id and both flags false: 1 becomes 31, then
         * 961, then 29791, then 923521 plus the action id.
         */
        @Override
        public int hashCode() {
            int result = 1;

            result = 31 * result + (this.getStoreId() != null ? this.getStoreId().hashCode() : 0);
            result = 31 * result + (this.isLaunchedFromStoreListActivity() ? 1 : 0);
            result = 31 * result + (this.isLaunchedFromAddStoreActivity() ? 1 : 0);
            result = 31 * result + this.getActionId();
            return result;
        }

        /**
         * Debug text only. getStoreId prints null when the bundle would carry the default id.
         */
        @Override
        public String toString() {
            return "ActionBaseToAdvanced("
                    + "actionId=" + getActionId()
                    + "){"
                    + "storeId=" + getStoreId()
                    + ", isLaunchedFromStoreListActivity=" + isLaunchedFromStoreListActivity()
                    + ", isLaunchedFromAddStoreActivity=" + isLaunchedFromAddStoreActivity()
                    + "}";
        }
    }

    /**
     * Direction to the CST screen, carrying an optional array of CSTStoreListData and an
     * edit-permission flag.
     */
    public static class ToCstAction implements NavDirections {
        private final HashMap arguments = new HashMap();

        private ToCstAction() {
        }


        /**
         * Unboxes the stored flag, so setAllowEdit must have been called first; otherwise the null
         * unboxing throws NullPointerException.
         */
        public boolean isAllowEdit() {
            return (Boolean) this.arguments.get("allowEdit");
        }

        @Override
        public int getActionId() {
            return ViewIds.actionBaseToCst;
        }

    @SuppressWarnings("unchecked")
    @Override
    public Bundle getArguments() {
        Bundle bundle = new Bundle();
        // putParcelableArray takes a Parcelable array, so CSTStoreListData is a Parcelable type
        // for this cast to compile.
        if (this.arguments.containsKey("storeList")) {
            bundle.putParcelableArray("storeList", (CSTStoreListData[]) this.arguments.get("storeList"));
        } else {
            // An unset list is written as an explicit null entry, so the key exists in the bundle
            // but holds null.
            bundle.putParcelableArray("storeList", null);
        }
        if (this.arguments.containsKey("allowEdit")) {
            bundle.putBoolean("allowEdit", (Boolean) this.arguments.get("allowEdit"));
        } else {
            // Editing is allowed unless setAllowEdit(false) was called.
            bundle.putBoolean("allowEdit", true);
        }
        return bundle;
    }

        /**
         * Returns the array reference that was stored, or null when none was set.
         */
        public CSTStoreListData[] getStoreList() {
            return (CSTStoreListData[]) this.arguments.get("storeList");
        }


        public ToCstAction setAllowEdit(boolean allowEdit) {
            this.arguments.put("allowEdit", allowEdit);
            return this;
        }



        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || this.getClass() != object.getClass()) {
                return false;
            }

            ToCstAction that = (ToCstAction) object;
            if (this.arguments.containsKey("storeList") != that.arguments.containsKey("storeList")) {
                return false;
            }
            // Arrays are compared with Object.equals, which compares references. Two actions built
            // from separate arrays with identical contents therefore take the not-equal branch.
            if (this.getStoreList() != null ? !this.getStoreList().equals(that.getStoreList()) : that.getStoreList() != null) {
                return false;
            }
            if (this.arguments.containsKey("allowEdit") != that.arguments.containsKey("allowEdit")) {
                return false;
            }
            if (this.isAllowEdit() != that.isAllowEdit()) {
                return false;
            }
            if (this.getActionId() != that.getActionId()) {
                return false;
            }

            return true;
        }


        /**
         * Stores the array as given. Null is accepted, and it then reaches the bundle as the
         * explicit null entry.
         */
        public ToCstAction setStoreList(CSTStoreListData[] storeList) {
            this.arguments.put("storeList", storeList);
            return this;
        }

        @Override
        public int hashCode() {
            int result = 1;

            // Arrays.hashCode hashes the element contents and returns 0 for a null array.
            result = 31 * result + (Arrays.hashCode(this.getStoreList()));
            result = 31 * result + (this.isAllowEdit() ? 1 : 0);
            result = 31 * result + this.getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionBaseToCST("
                    + "actionId=" + getActionId()
                    + "){"
                    + "storeList=" + getStoreList()
                    + ", allowEdit=" + isAllowEdit()
                    + "}";
        }
    }


    /**
     * Direction to the display screen; its only argument is a store id.
     */
    public static class ToDisplayAction implements NavDirections {
        private final HashMap arguments = new HashMap();

        private ToDisplayAction(){
        }


        @Override
        public int getActionId() {
            return ViewIds.actionBaseToDisplay;
        }

    @SuppressWarnings("unchecked")
    @Override
    public Bundle getArguments() {
        Bundle bundle = new Bundle();
        // An unset id falls back to the shared fixed default id.
        if (this.arguments.containsKey("storeId")) {
            bundle.putString("storeId", (String) this.arguments.get("storeId"));
        } else {
            bundle.putString("storeId", "d7f8e217-c12d-40c1-aad1-c902d6bf7a4c");
        }
        return bundle;
    }

        /**
         * Null when setStoreId was not called, even though the bundle then carries the default.
         */
        public String getStoreId() {
            return (String) this.arguments.get("storeId");
        }


        /**
         * Null is rejected with IllegalArgumentException; otherwise the id is stored unchanged and
         * this is returned for chaining.
         */
        public ToDisplayAction setStoreId(String storeId) {
            if (storeId == null) {
                throw new IllegalArgumentException("Argument \"storeId\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("storeId", storeId);
            return this;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || this.getClass() != object.getClass()) {
                return false;
            }

            ToDisplayAction that = (ToDisplayAction) object;
            // Presence is compared first, so an unset id and an id spelled like the default are
            // not equal.
            if (this.arguments.containsKey("storeId") != that.arguments.containsKey("storeId")) {
                return false;
            }
            if (this.getStoreId() != null ? !this.getStoreId().equals(that.getStoreId()) : that.getStoreId() != null) {
                return false;
            }
            if (this.getActionId() != that.getActionId()) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = 1;

            // Example with no id set: 1 becomes 31, then 31*31 plus the action id, i.e. 961 plus
            // the action id.
            result = 31 * result + (this.getStoreId() != null ? this.getStoreId().hashCode() : 0);
            result = 31 * result + this.getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionBaseToDisplay("
                    + "actionId=" + getActionId()
                    + "){"
                    + "storeId=" + getStoreId()
                    + "}";
        }
    }
    /**
     * Direction to the keyboard screen. Unlike the other store-scoped actions it has no setter, so
     * its argument map stays empty.
     */
    public static class ToKeyboardAction implements NavDirections {
        private final HashMap arguments = new HashMap();

        private ToKeyboardAction(){
        }


        @Override
        public int getActionId() {
            return ViewIds.actionBaseToKeyboard;
        }

    @SuppressWarnings("unchecked")
    @Override
    public Bundle getArguments() {
        // The map is always empty, so this branch never runs and the bundle always carries the
        // fixed default store id.
        Bundle bundle = new Bundle();
        if (this.arguments.containsKey("storeId")) {
            bundle.putString("storeId", (String) this.arguments.get("storeId"));
        } else {
            bundle.putString("storeId", "d7f8e217-c12d-40c1-aad1-c902d6bf7a4c");
        }
        return bundle;
    }

        /**
         * Always null here, since nothing ever stores a storeId in this class.
         */
        public String getStoreId() {
            return (String) this.arguments.get("storeId");
        }



        /**
         * With both maps always empty, any two instances reach the final check and compare equal.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || this.getClass() != object.getClass()) {
                return false;
            }

            ToKeyboardAction that = (ToKeyboardAction) object;
            if (this.arguments.containsKey("storeId") != that.arguments.containsKey("storeId")) {
                return false;
            }
            if (this.getStoreId() != null ? !this.getStoreId().equals(that.getStoreId()) : that.getStoreId() != null) {
                return false;
            }
            if (this.getActionId() != that.getActionId()) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = 1;

            result = 31 * result + (this.getStoreId() != null ? this.getStoreId().hashCode() : 0);
            result = 31 * result + this.getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionBaseToKeyboard("
                    + "actionId=" + getActionId()
                    + "){"
                    + "storeId=" + getStoreId()
                    + "}";
        }
    }

    /**
     * Direction to the shield screen, with the same single storeId argument and default as the
     * display action.
     */
    public static class ToShieldAction implements NavDirections {
        private final HashMap arguments = new HashMap();

        private ToShieldAction() {
        }


        @Override
        public int getActionId() {
            return ViewIds.actionBaseToShield;
        }

    @SuppressWarnings("unchecked")
    @Override
    public Bundle getArguments() {
        Bundle bundle = new Bundle();
        if (this.arguments.containsKey("storeId")) {
            bundle.putString("storeId", (String) this.arguments.get("storeId"));
        } else {
            bundle.putString("storeId", "d7f8e217-c12d-40c1-aad1-c902d6bf7a4c");
        }
        return bundle;
    }

        public String getStoreId() {
            return (String) this.arguments.get("storeId");
        }


        /**
         * A non-null id is required; the call returns this so it can chain.
         */
        public ToShieldAction setStoreId(String storeId) {
            if (storeId == null) {
                throw new IllegalArgumentException("Argument \"storeId\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("storeId", storeId);
            return this;
        }

        /**
         * Matches only when key presence, id value and action id all agree.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || this.getClass() != object.getClass()) {
                return false;
            }

            ToShieldAction that = (ToShieldAction) object;
            if (this.arguments.containsKey("storeId") != that.arguments.containsKey("storeId")) {
                return false;
            }
            if (this.getStoreId() != null ? !this.getStoreId().equals(that.getStoreId()) : that.getStoreId() != null) {
                return false;
            }
            if (this.getActionId() != that.getActionId()) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = 1;

            result = 31 * result + (this.getStoreId() != null ? this.getStoreId().hashCode() : 0);
            result = 31 * result + this.getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionBaseToShield("
                    + "actionId=" + getActionId()
                    + "){"
                    + "storeId=" + getStoreId()
                    + "}";
        }
    }

    /**
     * Direction to the workspace hub, using the same storeId handling as the other single-argument
     * actions.
     */
    public static class ToWorkspaceHubAction implements NavDirections {
        private final HashMap arguments = new HashMap();

        private ToWorkspaceHubAction() {
        }


        @Override
        public int getActionId() {
            return ViewIds.actionBaseToWorkspaceHub;
        }

    @SuppressWarnings("unchecked")
    @Override
    public Bundle getArguments() {
        Bundle bundle = new Bundle();
        if (this.arguments.containsKey("storeId")) {
            bundle.putString("storeId", (String) this.arguments.get("storeId"));
        } else {
            bundle.putString("storeId", "d7f8e217-c12d-40c1-aad1-c902d6bf7a4c");
        }
        return bundle;
    }

        public String getStoreId() {
            return (String) this.arguments.get("storeId");
        }


        /**
         * A null id throws IllegalArgumentException before the map is touched.
         */
        public ToWorkspaceHubAction setStoreId(String storeId) {
            if (storeId == null) {
                throw new IllegalArgumentException("Argument \"storeId\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("storeId", storeId);
            return this;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || this.getClass() != object.getClass()) {
                return false;
            }

            ToWorkspaceHubAction that = (ToWorkspaceHubAction) object;
            if (this.arguments.containsKey("storeId") != that.arguments.containsKey("storeId")) {
                return false;
            }
            if (this.getStoreId() != null ? !this.getStoreId().equals(that.getStoreId()) : that.getStoreId() != null) {
                return false;
            }
            if (this.getActionId() != that.getActionId()) {
                return false;
            }

            return true;
        }

        /**
         * The hash depends only on the id and the constant action id, the same fields equals
         * checks.
         */
        @Override
        public int hashCode() {
            int result = 1;

            result = 31 * result + (this.getStoreId() != null ? this.getStoreId().hashCode() : 0);
            result = 31 * result + this.getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionBaseToWorkspaceHub("
                    + "actionId=" + getActionId()
                    + "){"
                    + "storeId=" + getStoreId()
                    + "}";
        }
    }
}
