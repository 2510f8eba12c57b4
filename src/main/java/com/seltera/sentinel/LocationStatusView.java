/*
 * Builds a status page with two cards of location and satellite readings plus a per-satellite
 * detail table, and refreshes all of it from the tracker's current fix each time onRefresh() runs. The
 * constructor creates every row once and keeps each value TextView in a field, so onRefresh() only
 * rewrites text. Two cached string signatures avoid needless table work: a structural key rebuilds
 * the table when the satellite set changes, and a value key rewrites only the four changing cells
 * of each row. onRefresh() touches views, so it has to run on the UI thread.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 「定位状态」页 —— 定位开关、经纬度、海拔、精度、速度、方位角、定位时间以及卫星与射频环境。
 */
public class LocationStatusView extends FormPage {

    private final TextView locationSwitchView;
    private final TextView fixStatusView;
    private final TextView latitudeView;
    private final TextView longitudeView;
    private final TextView accuracyView;
    private final TextView speedView;
    private final TextView headingView;
    private final TextView sourceView;
    private final TextView fixTimeView;
    private final TextView constellationView;
    private final TextView visibleSatView;
    private final TextView usedSatView;
    private final TextView avgCn0View;
    private final TextView maxCn0View;
    private final TextView agcGainView;
    private final TextView multipathView;
    private final TextView positionView;
    private final TextView altitudeView;
    private final LinearLayout detailContainer;
    /**
     * One TextView[4] per table row, holding the cells under the 方位, 仰角, C/N0 and 定位于 columns, in
     * the same order as fix.satellites.
     */
    private final ArrayList detailViews = new ArrayList();
    /**
     * Structural signature of the table last built; it starts as null, so the first fix always
     * builds or clears the table.
     */
    private String lastSatelliteKey = null;
    /**
     * Value signature of the last cell refresh; it is reset to null whenever the table is rebuilt,
     * so the new rows are written at least once.
     */
    private String lastDetailKey = null;

    /**
     * Relative column widths shared by the header and the data rows, one per column; the fifth
     * (C/N0) column is slightly wider.
     */
    private static final float[] columnWeights = new float[]{
            0.9F, 0.9F, 0.9F, 0.9F, 1.0F, 0.9F
    };

    @Override
    public String getTitle() {
        return "location";
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    /**
     * Each value TextView returned by addValueRow is kept in a field for onRefresh() to fill.
     * detailContainer starts empty, and only onRefresh() adds the satellite table to it.
     */
    public LocationStatusView(Context context) {
        super(context);
        this.content.addView(UiFactory.createSectionTitle(context, "定位状态"));
        LinearLayout statusCard = UiFactory.createCard(context);
        this.positionView = this.addValueRow(statusCard, "位置");
        this.locationSwitchView = this.addValueRow(statusCard, "定位开关");
        this.fixStatusView = this.addValueRow(statusCard, "定位结果");
        this.latitudeView = this.addValueRow(statusCard, "纬度");
        this.longitudeView = this.addValueRow(statusCard, "经度");
        this.altitudeView = this.addValueRow(statusCard, "海拔");
        this.accuracyView = this.addValueRow(statusCard, "水平精度");
        this.speedView = this.addValueRow(statusCard, "速度");
        this.headingView = this.addValueRow(statusCard, "方位角");
        this.fixTimeView = this.addValueRow(statusCard, "定位时间");
        this.sourceView = this.addValueRow(statusCard, "来源");
        this.content.addView(statusCard);
        this.content.addView(UiFactory.createSectionTitle(context, "卫星与射频环境"));
        LinearLayout satelliteCard = UiFactory.createCard(context);
        this.visibleSatView = this.addValueRow(satelliteCard, "可见卫星");
        this.usedSatView = this.addValueRow(satelliteCard, "参与定位");
        this.constellationView = this.addValueRow(satelliteCard, "系统构成");
        this.avgCn0View = this.addValueRow(satelliteCard, "平均 C/N0");
        this.maxCn0View = this.addValueRow(satelliteCard, "最强 C/N0");
        this.agcGainView = this.addValueRow(satelliteCard, "AGC 前端增益");
        this.multipathView = this.addValueRow(satelliteCard, "多径指示");
        this.content.addView(satelliteCard);
        this.detailContainer = UiFactory.createVerticalLayout(context);
        this.content.addView(this.detailContainer);
    }

    /** 按 C/N0 分级着色 */
    private static int signalColor(float cn0) {
        // Thresholds are in dB-Hz: 35 or more gives goodColor, 25 up to 35 gives warnColor, and
        // anything lower gives badColor; for example, 30.0 gives warnColor.
        return cn0 >= 35.0F ?
                UiFactory.GOOD : cn0 >= 25.0F ?
                UiFactory.WARN : UiFactory.BAD;
    }

    /** 卫星签名键，卫星集合变化时用于重建明细表 */
    private static String satelliteKey(LocationFixState satellite) {
        // Uses only satellitesUsed, fixType and hasFix; for example, 1, 12 and true give "1/12/1".
        // Changes to the other readings leave the key unchanged, so they never force a table
        // rebuild.
        StringBuilder builder = new StringBuilder();
        builder.append(satellite.constellationType);
        builder.append("/");
        builder.append(satellite.svid);
        builder.append("/");
        builder.append(satellite.usedInFix ? "1" : "0");
        return builder.toString();
    }

    @Override
    public void onRefresh() {
        // If there is no recorder, or it has no current fix, the method returns early and every
        // row keeps its previous text.
        GnssSink tracker = CellStatsManager.getInstance().recorder;
        GnssSnapshot fix = null;
        if (tracker != null) {
            fix = tracker.getSnapshot();
        }
        if (fix == null) {
            return;
        } else {
            // 定位开关
            this.locationSwitchView.setText(fix.locationEnabled ? "已开启" : "已关闭（单元格数据也会受影响）");
            // 定位结果
            this.fixStatusView.setText(fix.hasFix ? "已定位" : "未定位");
            // 经纬度
            this.latitudeView.setText(fix.hasFix ? DisplayFormat.formatDouble(Double.valueOf(fix.latitude), 6) : "—");
            this.longitudeView.setText(fix.hasFix ? DisplayFormat.formatDouble(Double.valueOf(fix.longitude), 6) : "—");
            // 位置
            if (fix.hasFix) {
                AddressResolver.refreshShortAddress(this.context, fix.latitude, fix.longitude);
                String shortAddress = AddressResolver.getShortAddress();
                // Shows the short address when it is non-empty. Otherwise, the lookup's error
                // text (fullAddress) is wrapped in the not-obtained message, and if both are empty the
                // resolving placeholder stays until a later refresh.
                if (!shortAddress.isEmpty()) {
                    this.positionView.setText(shortAddress);
                } else {
                    String fullAddress = AddressResolver.getFullAddress();
                    this.positionView.setText(fullAddress.isEmpty() ? "解析中…" : "未取到（" + fullAddress + "）");
                }
            } else {
                this.positionView.setText("—");
            }
            // 海拔
            this.altitudeView.setText(fix.hasFix ? DisplayFormat.formatDouble(Double.valueOf(fix.altitude), 1) + " m" : "—");
            // 精度/速度/方位角
            Integer accuracy = fix.hasFix ? fix.reportedAccuracy() : null;
            Double speed = fix.hasFix ? fix.getSpeedKmh() : null;
            Integer heading = fix.hasFix ? fix.getHeading() : null;
            this.accuracyView.setText(accuracy == null ? "未上报" : accuracy + " m");
            this.speedView.setText(speed == null ? "未上报" : DisplayFormat.formatDouble(speed, 1) + " km/h");
            this.headingView.setText(heading != null ? heading + "°" : "未上报");
            // 定位时间 + 来源
            this.fixTimeView.setText(DisplayFormat.formatClock(fix.fixTimeMillis));
            this.sourceView.setText(fix.fixProvider.isEmpty() ? "—" : fix.fixProvider);
            // 可见卫星/参与定位/系统构成
            this.visibleSatView.setText(String.valueOf(fix.satelliteCount));
            this.usedSatView.setText(String.valueOf(fix.usedInFixCount));
            // Four used satellites are the threshold for goodColor; fewer than four shows
            // warnColor.
            this.usedSatView.setTextColor(fix.usedInFixCount >= 4 ? UiFactory.GOOD : UiFactory.WARN);
            this.constellationView.setText(fix.describeSatellites().isEmpty() ? "—" : fix.describeSatellites());
            // 平均/最强 C/N0
            this.avgCn0View.setText(fix.meanCn0DbHz > 0f ? DisplayFormat.formatFloat(Float.valueOf(fix.meanCn0DbHz), 1) + " dB-Hz" : "—");
            this.maxCn0View.setText(fix.maxCn0DbHz > 0f ? DisplayFormat.formatFloat(Float.valueOf(fix.maxCn0DbHz), 1) + " dB-Hz" : "—");
            // AGC + 多径
            this.agcGainView.setText(fix.hasAgc ? DisplayFormat.formatFloat(Float.valueOf(fix.meanAgcDb), 1) + " dB" : "本机未上报");
            this.multipathView.setText(fix.hasAgc ? (fix.multipathSuspectCount > 0 ? "检测到 " + fix.multipathSuspectCount + " 路" : "无") : "本机未上报");
            // 卫星集合签名，变化时重建明细表
            StringBuilder keyBuilder = new StringBuilder();
            for (LocationFixState satellite : (List<LocationFixState>) fix.satellites) {
                keyBuilder.append(satelliteKey(satellite));
                keyBuilder.append('|');
            }
            String satelliteSignature = keyBuilder.toString();
            if (!satelliteSignature.equals(this.lastSatelliteKey)) {
                this.lastSatelliteKey = satelliteSignature;
                // On a structural change, the cached row references and the value signature are
                // dropped and the old views removed before rebuilding, so detailViews never points
                // at detached cells.
                this.detailViews.clear();
                this.lastDetailKey = null;
                this.detailContainer.removeAllViews();
                if (!fix.satellites.isEmpty()) {
                    this.detailContainer.addView(UiFactory.createSectionTitle(this.context, "卫星明细"));
                    LinearLayout table = UiFactory.createCard(this.context);
                    table.setPadding(0, 0, 0, 0);
                    // The header labels and columnWeights both need six entries to line up with
                    // the six data cells.
                    UiFactory.addHeaderRow(table, this.context, new String[]{"系统", "SVID", "方位", "仰角", "C/N0", "定位于"}, columnWeights);
                    table.addView(UiFactory.createDivider(this.context, UiFactory.BORDER_COLOR));
                    for (LocationFixState satellite : (List<LocationFixState>) fix.satellites) {
                        // hasValidAccuracy decides whether the C/N0 cell shows a value coloured by
                        // signalColor or a grey dash.
                        boolean hasSignal = satellite.hasSignal();
                        int[] colors = new int[]{
                                UiFactory.TEXT_PRIMARY, UiFactory.TEXT_PRIMARY,
                                UiFactory.TEXT_SECONDARY, UiFactory.TEXT_SECONDARY,
                                hasSignal ? signalColor(satellite.cn0DbHz) : UiFactory.TEXT_SECONDARY,
                                satellite.usedInFix ? UiFactory.GOOD : UiFactory.TEXT_SECONDARY
                        };
                        // dataRow fills this array with the six created cells. Only the last four
                        // are kept, because the system and SVID columns come from fields in the
                        // structural key and cannot change without a rebuild.
                        TextView[] cells = new TextView[6];
                        View row = UiFactory.createCellRowWithViews(this.context,
                                new String[]{
                                        GnssSink.constellationLabel(satellite.constellationType),
                                        String.valueOf(satellite.svid),
                                        DisplayFormat.formatFloat(Float.valueOf(satellite.azimuthDegrees), 0) + "°",
                                        DisplayFormat.formatFloat(Float.valueOf(satellite.elevationDegrees), 0) + "°",
                                        hasSignal ? DisplayFormat.formatFloat(Float.valueOf(satellite.cn0DbHz), 1) : "—",
                                        satellite.usedInFix ? "是" : "—"
                                },
                                columnWeights, colors, satellite.usedInFix, cells);
                        table.addView(row);
                        // Rows are appended in satellite order, so index i in detailViews matches
                        // index i in fix.satellites until the next rebuild.
                        this.detailViews.add(new TextView[]{cells[2], cells[3], cells[4], cells[5]});
                    }
                    this.detailContainer.addView(table);
                }
            }
            // 明细签名，变化时只刷新已有单元格
            StringBuilder detailBuilder = new StringBuilder();
            // The value signature uses the same rounding as the displayed cells, so a change too
            // small to alter the shown text does not trigger a rewrite.
            for (LocationFixState satellite : (List<LocationFixState>) fix.satellites) {
                detailBuilder.append(DisplayFormat.formatFloat(Float.valueOf(satellite.azimuthDegrees), 0));
                detailBuilder.append(',');
                detailBuilder.append(DisplayFormat.formatFloat(Float.valueOf(satellite.elevationDegrees), 0));
                detailBuilder.append(',');
                detailBuilder.append(DisplayFormat.formatFloat(Float.valueOf(satellite.cn0DbHz), 1));
                detailBuilder.append(',');
                detailBuilder.append(satellite.usedInFix ? '1' : '0');
                detailBuilder.append('|');
            }
            String detailSignature = detailBuilder.toString();
            if (!detailSignature.equals(this.lastDetailKey)) {
                this.lastDetailKey = detailSignature;
                // Taking the minimum keeps the loop inside both lists; right after a rebuild the
                // sizes are equal, and with no satellites the loop does not run.
                int count = Math.min(fix.satellites.size(), this.detailViews.size());
                for (int index = 0; index < count; index++) {
                    LocationFixState satellite = (LocationFixState) fix.satellites.get(index);
                    TextView[] rowViews = (TextView[]) this.detailViews.get(index);
                    rowViews[0].setText(DisplayFormat.formatFloat(Float.valueOf(satellite.azimuthDegrees), 0) + "°");
                    rowViews[1].setText(DisplayFormat.formatFloat(Float.valueOf(satellite.elevationDegrees), 0) + "°");
                    // Repeats the text and colour rules used when the row was built, so a
                    // refreshed cell looks the same as a newly built one.
                    rowViews[2].setText(satellite.hasSignal() ? DisplayFormat.formatFloat(Float.valueOf(satellite.cn0DbHz), 1) : "—");
                    rowViews[2].setTextColor(satellite.hasSignal() ? signalColor(satellite.cn0DbHz) : UiFactory.TEXT_SECONDARY);
                    rowViews[3].setText(satellite.usedInFix ? "是" : "—");
                    rowViews[3].setTextColor(satellite.usedInFix ? UiFactory.GOOD : UiFactory.TEXT_SECONDARY);
                }
            }
            return;
        }
    }
}
