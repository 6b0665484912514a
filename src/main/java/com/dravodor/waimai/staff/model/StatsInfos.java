/*
 * Pairs monthly and weekly per-channel counts, each held as a MonthCount.
 */
package com.dravodor.waimai.staff.model;

public class StatsInfos {
    public MonthCount month_count;
    public MonthCount week_count;
}
