/*
 * Serves as the base for content control fragments. Every hook here has an empty body, so callers
 * can invoke any of them on any subclass, and each subclass overrides only the hooks it supports.
 */
package ca.raldaro.renririx.androidtablet.fragment.control;

import ca.raldaro.renririx.PMPERecordLabel;
import ca.raldaro.renririx.androidtablet.fragment.PMPEFragment;

import java.util.ArrayList;

public abstract class PMPEContentControlFragment extends PMPEFragment {
    public void setLabelListItems(ArrayList<PMPERecordLabel> labels) {
    }

    public void setWrapperId(int wid) {
    }

    public void setEditMode() {
    }

    public void finishEditMode() {
    }

    public void updateNumSelected(int num) {
    }

    public void updateNumSelected(int bundleNum, int trackNum) {
    }
}
