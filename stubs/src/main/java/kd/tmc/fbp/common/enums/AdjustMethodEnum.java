// Replacement for the shared library's working-day adjustment rules (kd.tmc.fbp), stored by constant name:
// a date that is not a working day moves to the next one (following) or the previous one (preceding); the
// modified rules turn back when that would leave the month.
package kd.tmc.fbp.common.enums;

public enum AdjustMethodEnum {
    no_adjust(0, false), following(1, false), modified_following(1, true), preceding(-1, false), modified_preceding(-1, true);

    private final int step;
    private final boolean modified;

    AdjustMethodEnum(int step, boolean modified) {
        this.step = step;
        this.modified = modified;
    }

    /** Days to move by: 1 forward, -1 back, 0 no adjustment. */
    public int getStep() {
        return step;
    }

    public boolean isModified() {
        return modified;
    }
}
