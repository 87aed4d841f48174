/*
 * Measures the children of a ConstraintWidgetContainer through the container's Measurer callback
 * and reruns the container pass until the measured results stop changing. When the optimisation
 * level allows it and no child fails the checks, measure first calls the layout's own methods for
 * the exact directions, and it returns straight away if both directions come back valid. Otherwise
 * it measures the eligible children once, gathers the MATCH_CONSTRAINT children into mChildren,
 * runs a first pass, and then runs up to two more measure-and-pass rounds. A single MeasureState
 * is reused for every measureWidget call.
 */
package solver;

import java.util.ArrayList;

import core.SolverFlags;
import widgets.Barrier;
import widgets.ConstraintAnchor.Type;
import widgets.ConstraintWidget;
import widgets.ConstraintWidget.DimensionBehaviour;
import widgets.ConstraintWidgetContainer;
import widgets.Guideline;
import widgets.Helper;
import widgets.Optimizer;

public class ConstraintMeasurer {
    private final ArrayList mChildren = new ArrayList();
    private MeasureState mState = new MeasureState();
    private ConstraintWidgetContainer mContainer;

    /**
     * measureWidget fills the behaviour, dimension and mode fields before Measurer.measure and
     * reads the measured fields and needsSolverPass afterwards.
     */
    public static class MeasureState {
        /**
         * Mode values passed through measureWidget: the default for the single measurement in
         * measureMatchConstraints, and first and second pass for the two rounds in measure.
         */
        public static int MODE_DEFAULT = 0;
        public static int MODE_FIRST_PASS = 1;
        public static int MODE_SECOND_PASS = 2;
        public ConstraintWidget.DimensionBehaviour horizontalBehavior;
        public int horizontalDimension;
        public int measuredBaseline;
        public boolean measuredHasBaseline;
        public int measuredHeight;
        public int measuredWidth;
        public boolean needsSolverPass;
        public int mode;
        public ConstraintWidget.DimensionBehaviour verticalBehavior;
        public int verticalDimension;
    }

    /**
     * measure is called once for each widget that gets measured, and measureMatchConstraints calls
     * didMeasures once after its loop.
     */
    public interface Measurer {
        void didMeasures();

        void measure(ConstraintWidget constraintWidget, MeasureState measureState);
    }

    public ConstraintMeasurer(ConstraintWidgetContainer container) {
        this.mContainer = container;
    }

    /**
     * Returns needsSolverPass as the Measurer left it. Before the call, a MATCH_CONSTRAINT side
     * whose entry in child.y is 4 is reported as FIXED when child.d0 is above zero. After the
     * call, the four measured values are passed back to the child and mode is reset to
     * MODE_DEFAULT, so the shared state does not carry a pass mode forward.
     */
    private boolean measureWidget(Measurer measurer, ConstraintWidget child, int selfMode) {
        this.mState.horizontalBehavior = child.y();
        this.mState.verticalBehavior = child.R();
        this.mState.horizontalDimension = child.U();
        this.mState.verticalDimension = child.v();
        MeasureState measureState = this.mState;
        // Cleared first because mState is shared; otherwise a true left by an earlier widget would
        // be returned again if the Measurer did not write the field.
        measureState.needsSolverPass = false;
        measureState.mode = selfMode;
        DimensionBehaviour horizontalBehavior = measureState.horizontalBehavior;
        DimensionBehaviour dimensionBehaviour = DimensionBehaviour.MATCH_CONSTRAINT;
        boolean horizontalMatchConstraints = horizontalBehavior == dimensionBehaviour;
        boolean verticalMatchConstraints = measureState.verticalBehavior == dimensionBehaviour;
        boolean horizontalUseRatio = horizontalMatchConstraints && child.d0 > 0.0f;
        boolean verticalUseRatio = verticalMatchConstraints && child.d0 > 0.0f;
        int[] matchDefaults = child.y;
        if (matchDefaults[0] == 4 && horizontalUseRatio) {
            measureState.horizontalBehavior = DimensionBehaviour.FIXED;
        }
        if (matchDefaults[1] == 4 && verticalUseRatio) {
            measureState.verticalBehavior = DimensionBehaviour.FIXED;
        }
        measurer.measure(child, measureState);
        child.g1(measureState.measuredWidth);
        child.I0(measureState.measuredHeight);
        child.H0(measureState.measuredHasBaseline);
        child.x0(measureState.measuredBaseline);
        measureState.mode = MeasureState.MODE_DEFAULT;
        return measureState.needsSolverPass;
    }

    /**
     * Skips Guideline and Barrier instances, children whose j0() is true, and those the rules
     * below exclude; didMeasures still runs once even when no child was measured.
     */
    private void measureMatchConstraints(ConstraintWidgetContainer container) {
        ConstraintWidgetContainer constraintWidgetContainer = container;
        int childCount = constraintWidgetContainer.L0.size();
        boolean optimiseDimensions = constraintWidgetContainer.O1(64);
        Measurer measurer = container.E1();
        for (int i = 0; i < childCount; i++) {
            ConstraintWidget child = (ConstraintWidget) constraintWidgetContainer.L0.get(i);
            if (!(child instanceof Guideline)) {
                if (!(child instanceof Barrier)) {
                    if (!child.j0()) {
                        // nothing to measure when both dimension runs are already marked done
                        if (optimiseDimensions && child.e != null && child.f != null && child.e.e.j && child.f.e.j) {
                            continue;
                        }
                        DimensionBehaviour horizontalBehavior = child.s(0);
                        DimensionBehaviour verticalBehavior = child.s(1);
                        DimensionBehaviour dimensionBehaviour = DimensionBehaviour.MATCH_CONSTRAINT;
                        // A child with MATCH_CONSTRAINT in both directions is skipped unless
                        // child.w or child.x equals 1. When container.O1(1) is true, two more
                        // cases are skipped: a single MATCH_CONSTRAINT side whose w or x is 0
                        // while g0() is false, and any MATCH_CONSTRAINT side while d0 is above
                        // zero.
                        boolean skip = horizontalBehavior == dimensionBehaviour && child.w != 1 && verticalBehavior == dimensionBehaviour && child.x != 1;
                        if (!skip && container.O1(1)) {
                            if (horizontalBehavior == dimensionBehaviour && child.w == 0 && verticalBehavior != dimensionBehaviour && !child.g0()) {
                                skip = true;
                            }
                            if (verticalBehavior == dimensionBehaviour && child.x == 0 && horizontalBehavior != dimensionBehaviour && !child.g0()) {
                                skip = true;
                            }
                            if ((horizontalBehavior == dimensionBehaviour || verticalBehavior == dimensionBehaviour) && child.d0 > 0.0f) {
                                skip = true;
                            }
                        }
                        if (!skip) {
                            measureWidget(measurer, child, MeasureState.MODE_DEFAULT);
                        }
                    }
                }
            }
        }
        measurer.didMeasures();
    }

    /**
     * The values from G() and F() are read first and passed to W0 and V0 again after the size
     * calls, with 0 passed in between; S1 and o1 are then invoked on mContainer, not on the
     * container argument.
     */
    private void performPass(ConstraintWidgetContainer constraintsContainer, String constraintsPassName, int constraintsPass, int startWidth, int startHeight) {
        int oldApplyPadding = constraintsContainer.G();
        int oldApplyPadding2 = constraintsContainer.F();
        constraintsContainer.W0(0);
        constraintsContainer.V0(0);
        constraintsContainer.g1(startWidth);
        constraintsContainer.I0(startHeight);
        constraintsContainer.W0(oldApplyPadding);
        constraintsContainer.V0(oldApplyPadding2);
        mContainer.S1(constraintsPass);
        mContainer.o1();
    }

    /**
     * Rebuilds mChildren from scratch, in child order, with every child that has MATCH_CONSTRAINT
     * in either direction; measure reads the list right after this call.
     */
    public void collectMatchWidgets(ConstraintWidgetContainer container) {
        this.mChildren.clear();
        int childrenCount = container.L0.size();
        for (int i = 0; i < childrenCount; i++) {
            ConstraintWidget child = (ConstraintWidget) container.L0.get(i);
            if (child.y() == DimensionBehaviour.MATCH_CONSTRAINT || child.R() == DimensionBehaviour.MATCH_CONSTRAINT) {
                this.mChildren.add(child);
            }
        }
        container.H1();
    }

    /**
     * Returns 0 on every path; the results are the calls made on the layout and its children.
     */
    public long measure(ConstraintWidgetContainer layout, int layoutOptimisationLevel, int containerWidth, int containerHeight, int widthMode, int widthSize, int heightMode, int heightSize, int minHeight, int maxHeight) {
        Measurer measurer = layout.E1();
        int childrenCount = layout.L0.size();
        int startWidth = layout.U();
        int startHeight = layout.v();
        boolean directMeasure = Optimizer.b(layoutOptimisationLevel, 128);
        boolean optimiseDimensions = directMeasure || Optimizer.b(layoutOptimisationLevel, 64);
        // The optimisation is turned off as soon as any child has g0() or i0() true; if no child
        // does, the loop goes through all children and leaves it on.
        if (optimiseDimensions) {
            int index = 0;
            while (true) {
                if (index >= childrenCount) {
                    break;
                }
                ConstraintWidget child = (ConstraintWidget) layout.L0.get(index);
                DimensionBehaviour horizontalBehaviour = child.y();
                DimensionBehaviour dimensionBehaviour = DimensionBehaviour.MATCH_CONSTRAINT;
                boolean horizontalMatchConstraints = horizontalBehaviour == dimensionBehaviour;
                boolean verticalMatchConstraints = child.R() == dimensionBehaviour;
                boolean ratioFixed = horizontalMatchConstraints && verticalMatchConstraints && child.t() > 0.0f;
                if (child.g0() && ratioFixed) {
                    optimiseDimensions = false;
                    break;
                } else if (child.i0() && ratioFixed) {
                    optimiseDimensions = false;
                    break;
                } else if (child.g0() || child.i0()) {
                    optimiseDimensions = false;
                    break;
                } else {
                    index++;
                }
            }
        }
        if (optimiseDimensions) {
            // reads the solver flag; the value is not used
            boolean solverFlag = SolverFlags.enabled;
        }
        // 1073741824 is the exact-size measure mode
        boolean optimising = optimiseDimensions && (widthMode == 1073741824 && heightMode == 1073741824 || directMeasure);
        boolean valid;
        int sizeDependentWidgetsCount;
        if (optimising) {
            // In each exact direction the target is the smaller of the layout value and the
            // requested size, so E() of 500 with widthSize 300 gives 300; H1() follows only when
            // the current value differs.
            int maxSize = Math.min(layout.E(), widthSize);
            int maxSize2 = Math.min(layout.D(), heightSize);
            if (widthMode == 1073741824 && layout.U() != maxSize) {
                layout.g1(maxSize);
                layout.H1();
            }
            if (heightMode == 1073741824 && layout.v() != maxSize2) {
                layout.I0(maxSize2);
                layout.H1();
            }
            // sizeDependentWidgetsCount records how many exact directions were handled here. Only
            // a valid result with a count of 2 returns early; exact width with a non-exact height
            // gives a count of 1 and still falls through to the full measure.
            if (widthMode == 1073741824 && heightMode == 1073741824) {
                valid = layout.B1(directMeasure);
                sizeDependentWidgetsCount = 2;
            } else {
                valid = layout.C1(directMeasure);
                if (widthMode == 1073741824) {
                    valid &= layout.D1(directMeasure, 0);
                    sizeDependentWidgetsCount = 1;
                } else {
                    sizeDependentWidgetsCount = 0;
                }
                if (heightMode == 1073741824) {
                    valid = layout.D1(directMeasure, 1) & valid;
                    sizeDependentWidgetsCount++;
                }
            }
            // l1 runs only when every check combined into valid returned true.
            if (valid) {
                layout.l1(widthMode == 1073741824, heightMode == 1073741824);
            }
        } else {
            valid = false;
            sizeDependentWidgetsCount = 0;
        }
        if (valid && sizeDependentWidgetsCount == 2) {
            return 0;
        }
        int savedFlags = layout.F1();
        // With no children, neither the Measurer nor the first pass runs, and the rebuilt
        // mChildren is empty, so the rounds below are skipped too.
        if (childrenCount > 0) {
            measureMatchConstraints(layout);
        }
        collectMatchWidgets(layout);
        int matchWidgetsCount = this.mChildren.size();
        if (childrenCount > 0) {
            performPass(layout, "First pass", 0, startWidth, startHeight);
        }
        if (matchWidgetsCount > 0) {
            DimensionBehaviour horizontalBehaviour2 = layout.y();
            DimensionBehaviour verticalBehaviour = layout.R();
            boolean horizontalWrapContent = horizontalBehaviour2 == DimensionBehaviour.WRAP_CONTENT;
            boolean verticalWrapContent = verticalBehaviour == DimensionBehaviour.WRAP_CONTENT;
            int maxWidgetWidth = Math.max(layout.U(), this.mContainer.G());
            int maxWidgetHeight = Math.max(layout.v(), this.mContainer.F());
            for (int i = 0; i < matchWidgetsCount; i++) {
                ConstraintWidget widget = (ConstraintWidget) this.mChildren.get(i);
            }
            // At most two measure rounds follow the first pass: round 0 measures in
            // MODE_FIRST_PASS and round 1 in MODE_SECOND_PASS. Each round is followed by a
            // container pass numbered 1 or 2, and the loop stops as soon as a round changes
            // nothing.
            int pass = 0;
            while (pass < 2) {
                boolean needSolverPass = false;
                for (int j = 0; j < matchWidgetsCount; j++) {
                    ConstraintWidget widget = (ConstraintWidget) this.mChildren.get(j);
                    if (!(widget instanceof Helper) && !(widget instanceof Guideline)) {
                        if (widget.T() != 8) {
                            // While optimising, a widget whose e.e.j and f.e.j are both true is
                            // left alone; any other widget that is not a Helper or Guideline and
                            // whose T() is not 8 is measured.
                            if (!optimising || !widget.e.e.j || !widget.f.e.j) {
                                int previousWidth = widget.U();
                                int previousHeight = widget.v();
                                int previousBaseline = widget.n();
                                int measureMode = MeasureState.MODE_FIRST_PASS;
                                if (pass == 1) {
                                    measureMode = MeasureState.MODE_SECOND_PASS;
                                }
                                // needSolverPass is OR-ed across widgets, so another container
                                // pass follows if a single widget asks for one, or if U(), v() or,
                                // when X() is true, n() differs from the value read before
                                // measureWidget.
                                needSolverPass |= measureWidget(measurer, widget, measureMode);
                                int measuredWidth = widget.U();
                                int measuredHeight = widget.v();
                                if (measuredWidth != previousWidth) {
                                    widget.g1(measuredWidth);
                                    if (horizontalWrapContent) {
                                        if (widget.K() > maxWidgetWidth) {
                                            maxWidgetWidth = Math.max(maxWidgetWidth, widget.K() + widget.m(Type.RIGHT).e());
                                        }
                                    }
                                    needSolverPass = true;
                                }
                                if (measuredHeight != previousHeight) {
                                    widget.I0(measuredHeight);
                                    if (verticalWrapContent) {
                                        if (widget.p() > maxWidgetHeight) {
                                            maxWidgetHeight = Math.max(maxWidgetHeight, widget.p() + widget.m(Type.BOTTOM).e());
                                        }
                                    }
                                    needSolverPass = true;
                                }
                                if (widget.X() && previousBaseline != widget.n()) {
                                    needSolverPass = true;
                                }
                            }
                        }
                    }
                }
                if (!needSolverPass) {
                    break;
                }
                pass++;
                performPass(layout, "intermediate pass", pass, startWidth, startHeight);
            }
        }
        layout.R1(savedFlags);
        return 0;
    }
}
