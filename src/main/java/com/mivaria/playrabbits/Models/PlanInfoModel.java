/*
 * Plain holder for one plan's id, duration and amount, all strings with unchecked accessors.
 */
package com.mivaria.playrabbits.Models;

public class PlanInfoModel {

    private String planId;
    private String planDuration;
    /**
     * Kept as text, so a caller must parse it before any arithmetic.
     */
    private String planAmount;

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getPlanDuration() {
        return planDuration;
    }

    public void setPlanDuration(String planDuration) {
        this.planDuration = planDuration;
    }

    public String getPlanAmount() {
        return planAmount;
    }

    public void setPlanAmount(String planAmount) {
        this.planAmount = planAmount;
    }
}
