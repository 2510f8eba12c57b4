/*
 * Builds the app's Android views in code: text, rows, cards, pills, table rows, stat and hero
 * blocks, signal-level colours, and two custom layouts (HScroll and Flow). Every factory reads the
 * shared static palette and the showExtras flag at the moment it is called. As a result,
 * setDarkMode and showExtras only affect views created after they change. Sizes are written in dp
 * and converted through dp(), which depends on density having been set by initDensity. Small
 * builders such as createText, createRow, createVerticalLayout and roundedBox are reused by the
 * larger ones. Table rows pair addHeaderRow with addCellRow using the same dp width array so their
 * columns line up.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class UiFactory {

  /**
   * Used by dp() until initDensity runs. At 3, dp(4) gives 12 px, so any view built before
   * initialisation is sized for a 3x screen.
   */
  public static float density = 3f;

  public static final int SEG_0 = 0;
  public static final int SEG_1 = 1;
  public static final int SEG_2 = 2;

  private static final float GUTTER = 7f;

  public static final int BAND_RSRP = 0;
  public static final int BAND_SINR = 1;
  public static final int BAND_RSRQ = 2;
  public static final int BAND_CQI = 3;
  public static final int BAND_MCS = 4;
  public static final int BAND_CA = 5;

  public static final int LEVEL_0 = 0;
  public static final int LEVEL_1 = 1;
  public static final int LEVEL_2 = 2;
  public static final int LEVEL_3 = 3;
  public static final int LEVEL_4 = 4;

  // Dark mode (default); setDarkMode swaps the palette
  public static int BG_DARKEST = 0xFF101418;
  /**
   * These palette fields are mutable and setDarkMode overwrites all of them. Each factory copies
   * the current value into the view it builds, so later palette changes do not reach existing
   * views.
   */
  public static int CARD_BACKGROUND = 0xFF1A1F26;
  public static int PANEL_COLOR = 0xFF222833;
  public static int BORDER_COLOR = 0xFF2A313C;
  public static int TILE_BORDER = 0xFF20262F;
  public static int TEXT_PRIMARY = 0xFFE2E7EE;
  public static int TEXT_SECONDARY = 0xFF95A1AE;
  public static int ACCENT = 0xFF7CB2FF;
  public static int ACCENT_BACKGROUND = 0xFF1C2B45;
  public static int MUTED = 0xFF2A3B5C;
  public static int GOOD = 0xFF6DD58C;
  public static int WARN = 0xFFE3B341;
  public static int BAD = 0xFFFF7B72;
  public static int SHADE = 0xFFC297FF;
  public static int HIGHLIGHT_ROW = 0xFF1B2740;
  /**
   * Final, so it stays white in both palettes, unlike the fields that setDarkMode rewrites.
   */
  public static final int TEXT_ON_ACCENT = Color.WHITE;

  // Semantic overlay colors
  public static int OVERLAY_COLOR = 0xE61A1F26;
  public static int DIM_OVERLAY = 0x227CB2FF;
  public static int SIGNAL_FAIR = 0xFFA8D08D;
  public static int SIGNAL_POOR = 0xFFEF9F6A;

  // Spacing scale (dp)
  public static final float SPACE_XS = 4f;
  public static final float SPACE_S = 8f;
  public static final float SPACE_M = 12f;
  public static final float SPACE_L = 16f;
  public static final float ICON_SIZE = 28f;

  // Border radii (dp)
  public static final float PILL_RADIUS = 999f;

  // Cell-index palettes for light and dark mode
  private static final int[] CELL_COLORS_LIGHT = {
    0xFFE3ECFC, 0xFFDCF2F1, 0xFFE2F3E4, 0xFFFBF3D5,
    0xFFFCE9DB, 0xFFF4E6F7
  };
  /**
   * Indexed by colorForIndex. Both palettes have six entries, so the same index lands on the same
   * slot in either mode.
   */
  private static final int[] CELL_COLORS_DARK = {
    0xFF1B2A40, 0xFF17302F, 0xFF1B3220, 0xFF34301C,
    0xFF3A2A1C, 0xFF32243A
  };
  /**
   * Read by currentCellColors and kept in step with the palette fields by setDarkMode.
   */
  private static boolean isDarkMode = true;
  // When false, optional chips, icon buttons and note cards are created hidden.
  public static boolean showExtras = false;

  /**
   * A null or empty title produces no title view, so the result holds only the content with its
   * 4dp top margin.
   */
  public static LinearLayout createTitledCard(Context context, String title, View contentView) {
    View titleView = null;
    if (title != null && !title.isEmpty()) {
      titleView = createText(context, title, 11f, TEXT_SECONDARY);
    }
    return createCardWithContent(context, titleView, contentView);
  }

  /**
   * The width is fixed to the sum of the dp column widths plus the 14dp row padding. This keeps a
   * header row and its data rows exactly the same width.
   */
  private static LinearLayout.LayoutParams createRowParams(float[] widthsDp) {
    return new LinearLayout.LayoutParams(dp(sumWidths(widthsDp)), ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Only leftEdge reaches the drawable; it is passed straight to FadeGradientDrawable.
   */
  private static Drawable createDotBackground(boolean leftEdge, int heightPx) {
    return new FadeGradientDrawable(leftEdge);
  }
  /**
   * Slide a view sideways by 32% of its width, then run the end action.
   * Also adds a thin indicator bar at one edge of {@code swipeHintParent}.
   *
   * @param direction  +1 slides the view left, -1 slides it right
   * @param onComplete runs after the slide finishes
   */
  public static void slideOut(final View view, final ViewGroup swipeHintParent,
      final int direction,
      final Runnable onComplete) {
    // A null view does nothing, and onComplete is not run.
    if (view == null) return;
    int w = view.getWidth();
    // The distance is 32% of the measured width, or 140dp when the view has not been laid out yet
    // (width 0). Example: a width of 1000 px with direction +1 gives -320, a move to the left;
    // direction -1 gives +320.
    final float target = -direction * (w > 0 ? w * 0.32f : dp(140f));
    // Reset any in-flight animation before starting the slide. A cancelled slide skips its end
    // action, so any hint bar it left in the parent is removed here.
    view.animate().cancel();
    if (swipeHintParent != null) {
      for (int i = swipeHintParent.getChildCount() - 1; i >= 0; i--) {
        View child = swipeHintParent.getChildAt(i);
        if (child.getBackground() instanceof FadeGradientDrawable) swipeHintParent.removeView(child);
      }
    }
    view.setAlpha(1f);
    view.setTranslationX(0f);
    // The hint bar is added before the animation starts. It is null when no parent was given.
    View indicator = addSwipeHint(swipeHintParent, direction);
    view.animate()
        .translationX(target)
        .setDuration(180)
        .setInterpolator(new android.view.animation.AccelerateInterpolator(1.4f))
        .withEndAction(() -> {
          // The view ends GONE so it stops taking layout space. The caller's action runs next, and
          // only then is the hint bar removed from its parent.
          view.setVisibility(View.GONE);
          onComplete.run();
          if (indicator != null) ((ViewGroup) indicator.getParent()).removeView(indicator);
        })
        .start();
  }
  /** Flow-wrap container used for stat blocks and inline action chip rows. */
  public static Flow createFlow(Context context) {
    // Gaps are 4dp between items in a row and 5dp between rows, converted once when the Flow is
    // built.
    return new Flow(context, 4f, 5f);
  }

  public static int colorForIndex(int index) {
    // Negative indexes get the neutral panel colour instead of a palette entry.
    if (index < 0) return PANEL_COLOR;
    int[] colors = currentCellColors();
    // Indexes wrap around the six-entry palette: index 7 gives entry 1 and index 12 gives entry 0.
    int mod = index % colors.length;
    if (mod < 0) mod += colors.length;
    return colors[mod];
  }

  /** Return the active palette for cell-index colours based on dark/light mode. */
  public static int[] currentCellColors() {
    return isDarkMode ? CELL_COLORS_DARK : CELL_COLORS_LIGHT;
  }

  public static LinearLayout createRow(Context context) {
    LinearLayout row = new LinearLayout(context);
    row.setOrientation(LinearLayout.HORIZONTAL);
    // Children are centred vertically by default. The table-row builders override this with
    // Gravity.TOP.
    row.setGravity(Gravity.CENTER_VERTICAL);
    return row;
  }

  /** Inline action chip with hairline border. */
  public static TextView createActionChip(Context context, String label, Runnable onClick) {
    // With extras off, the caller still gets a TextView it can add to a layout unconditionally. It
    // is empty, GONE and has no click handler, and both label and onClick are dropped.
    if (!showExtras) {
      TextView hidden = createText(context, "", 11.5f, ACCENT);
      hidden.setVisibility(View.GONE);
      return hidden;
    }
    TextView chip = createText(context, label, 11.5f, ACCENT);
    chip.setGravity(Gravity.CENTER);
    chip.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
    chip.setPadding(dp(11), dp(4), dp(11), dp(4));
    // Uses a half-dp hairline border. PILL_RADIUS is far larger than any chip's height, so the
    // ends draw fully rounded.
    chip.setBackground(roundedBox(PANEL_COLOR, PILL_RADIUS, BORDER_COLOR, 0.5f));
    chip.setOnClickListener(new ClickRunnableListener(onClick));
    return chip;
  }

  /**
   * HorizontalScrollView that stretches match_parent children to the viewport
   * width instead of measuring them unbounded.
   */
  public static class HScroll extends HorizontalScrollView {
    public HScroll(Context ctx) { super(ctx); }
    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
      // The cast-free layout params here are read only for width and height; margins are handled
      // in measureChildWithMargins.
      ViewGroup.LayoutParams lp = child.getLayoutParams();
      int widthSpec;
      // A match_parent child is measured to exactly the viewport width minus padding. For example,
      // 1080 px with 24 px padding on each side gives 1032. Without this the child would be
      // measured unbounded and grow past the screen.
      if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
        int available = Math.max(0, View.MeasureSpec.getSize(parentWidthMeasureSpec)
            - getPaddingLeft() - getPaddingRight());
        widthSpec = View.MeasureSpec.makeMeasureSpec(available, View.MeasureSpec.EXACTLY);
      } else {
        // Any other width is left unspecified, so wide content can extend beyond the viewport and
        // be scrolled.
        widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      }
      int padding = getPaddingTop() + getPaddingBottom();
      // Height follows the normal child-spec rules for the child's layout height inside the
      // vertical padding.
      int heightSpec = getChildMeasureSpec(parentHeightMeasureSpec, padding, lp.height);
      child.measure(widthSpec, heightSpec);
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec,
        int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
      // The cast assumes the child carries margin layout params.
      ViewGroup.MarginLayoutParams lp =
          (ViewGroup.MarginLayoutParams) child.getLayoutParams();
      int widthSpec;
      if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
        // Works like measureChild, but margins and already-used width are also subtracted. The
        // result is clamped at zero so a narrow parent never yields a negative size.
        int available = Math.max(0, View.MeasureSpec.getSize(parentWidthMeasureSpec)
            - getPaddingLeft() - getPaddingRight()
            - lp.leftMargin - lp.rightMargin - widthUsed);
        widthSpec = View.MeasureSpec.makeMeasureSpec(available, View.MeasureSpec.EXACTLY);
      } else {
        // With UNSPECIFIED the size is only a hint, so the child measures to its own content
        // width.
        widthSpec = View.MeasureSpec.makeMeasureSpec(
            lp.leftMargin + lp.rightMargin, View.MeasureSpec.UNSPECIFIED);
      }
      int padding = getPaddingTop() + getPaddingBottom()
          + lp.topMargin + lp.bottomMargin + heightUsed;
      int heightSpec = getChildMeasureSpec(parentHeightMeasureSpec, padding, lp.height);
      child.measure(widthSpec, heightSpec);
    }
  }

  public static HorizontalScrollView createHScroll(Context context) {
    HorizontalScrollView hs = new HScroll(context);
    // The scrollbar is hidden; content still scrolls by touch.
    hs.setHorizontalScrollBarEnabled(false);
    return hs;
  }

  /** Icon button with a 29dp square touch surface. */
  public static View createIconButton(Context context, Runnable onClick) {
    // Follows the same pattern as createActionChip: a GONE placeholder View is returned so callers
    // can add it unconditionally.
    if (!showExtras) {
      View hidden = new View(context);
      hidden.setVisibility(View.GONE);
      return hidden;
    }
    ImageView icon = new ImageView(context);
    icon.setImageResource(R.drawable.ic_gear);
    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    icon.setColorFilter(ACCENT);
    int p = dp(6);
    icon.setPadding(p, p, p, p);
    // A 29dp square with 6dp padding on every side leaves 17dp for the gear drawable.
    icon.setLayoutParams(new LinearLayout.LayoutParams(dp(29), dp(29)));
    icon.setOnClickListener(new RunnableClickListener7(onClick));
    return icon;
  }

  public static void initDensity(Context context) {
    // Call this before building any views so dp() uses the screen's real density rather than the
    // default of 3.
    density = context.getResources().getDisplayMetrics().density;
  }

  /** Styled EditText; input type must be supplied by the caller. */
  public static EditText createInput(Context context, String hint, int inputType) {
    EditText input = new EditText(context);
    input.setTextSize(13f);
    input.setTextColor(TEXT_PRIMARY);
    input.setHintTextColor(TEXT_SECONDARY);
    // Uses the panel fill with an 8dp radius and a hairline border, matching createActionChip's
    // stroke width.
    input.setBackground(roundedBox(PANEL_COLOR, 8f, BORDER_COLOR, 0.5f));
    int p = dp(9);
    input.setPadding(p, p, p, p);
    input.setSingleLine(true);
    if (hint != null) input.setHint(hint);
    input.setInputType(inputType);
    return input;
  }

  /** Registers a child view with a SwipeScrollView; other scroll views are ignored. */
  public static void addScrollChild(ScrollView scroll, View v) {
    // Any other ScrollView type is ignored silently, so registering with a plain ScrollView has no
    // effect.
    if (scroll instanceof SwipeScrollView) ((SwipeScrollView) scroll).excludedViews.add(v);
  }

  /** Key-value row with secondary key text and mono primary value text. */
  public static LinearLayout createKeyValueRow(Context context, String key, String value) {
    return createKeyValueRowColored(context, key, value, TEXT_PRIMARY);
  }

  /** Key-value row with a caller-supplied value color; the value is mono. */
  public static LinearLayout createKeyValueRowColored(
      Context context, String key, String value, int valueColor) {
    LinearLayout row = createRow(context);
    TextView keyView = createText(context, key, 12f, TEXT_SECONDARY);
    // Zero width with weight 1 lets the key take all spare width, which pushes the value view to
    // the right edge.
    row.addView(keyView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    // A null value is shown as an em dash so the row never collapses.
    TextView valueView = createMonoText(context, value != null ? value : "—", 12f, valueColor);
    valueView.setGravity(Gravity.END);
    row.addView(valueView);
    int p = dp(3);
    row.setPadding(0, p, 0, p);
    return row;
  }

  /** Stat block: small text-secondary label above a value in the given color and size. */
  public static LinearLayout createStatBlock(Context context, String label, String value,
      int valueColor, float sizePx) {
    LinearLayout block = createVerticalLayout(context);
    TextView labelView = createText(context, label, 11f, TEXT_SECONDARY);
    block.addView(labelView);
    TextView valueView = createText(context, value != null ? value : "—", sizePx, valueColor);
    // Adds dp(1.2) of extra spacing between lines when a value wraps.
    valueView.setLineSpacing(dp(1.2f), 1.0f);
    LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // The 1dp above and 5dp below separate the value from its label and from the next block.
    valueParams.setMargins(0, dp(1), 0, dp(5));
    block.addView(valueView, valueParams);
    return block;
  }

  /** Compute an elevation-tinted surface colour for a given color. */
  public static int surfaceTint(int primaryColor) {
    // Mixes 14% of the given colour into the current card background. For example, a black card
    // with pure red (255,0,0) gives a red channel of (int)(255*0.14)=35. The result depends on the
    // active palette.
    return blendColors(CARD_BACKGROUND, primaryColor, 0.14f);
  }
  /** Monospace text view — for all numeric/identifier values. */
  public static TextView createMonoText(Context context, String text, float sizePx, int color) {
    TextView tv = createText(context, text, sizePx, color);
    tv.setTypeface(android.graphics.Typeface.MONOSPACE);
    return tv;
  }

  /** Note card — paragraph text on panel color. Callers control visibility. */
  public static LinearLayout createNoteCard(Context context, String text, int color) {
    LinearLayout card = createRow(context);
    // Uses TILE_BORDER for the outline, not BORDER_COLOR as the inputs and chips do.
    GradientDrawable shape = roundedBox(PANEL_COLOR, 8f, TILE_BORDER, 0.5f);
    card.setBackground(shape);
    int p = dp(9);
    card.setPadding(p, p, p, p);
    TextView tv = createText(context, text, 11f, color);
    tv.setLineSpacing(dp(1), 1.0f);
    card.addView(tv);
    return card;
  }

  /**
   * Optional note card.
   * When showExtras is false the card is GONE and no layout space is consumed.
   */
  public static LinearLayout createOptionalNoteCard(Context context, String text, int color) {
    // The caller still receives a row to add. It is GONE, so it takes no space.
    if (!showExtras) {
      LinearLayout hidden = createRow(context);
      hidden.setVisibility(View.GONE);
      return hidden;
    }
    return createNoteCard(context, text, color);
  }

  /** Scrollable body with swipe callbacks. */
  public static ScrollView createScroll(Context context) {
    SwipeScrollView sv = new SwipeScrollView(context);
    // fillViewport stretches short content to the full height. clipToPadding false lets content
    // scroll under the padding instead of being cut off at it.
    sv.setFillViewport(true);
    sv.setClipToPadding(false);
    return sv;
  }

  /**
   * Operator group for a 460xx PLMN numeric, decided by its MNC:
   * 1..4 for the known groups, 0 for anything else.
   */
  public static int operatorType(String plmn) {
    // Anything that is not exactly five characters starting with "460" is group 0, including null.
    if (plmn == null || plmn.length() != 5 || !plmn.startsWith("460")) return 0;
    // The loop also rejects non-digits in the last two positions, so "460AB" gives 0.
    for (int i = 0; i < 5; i++) {
      char c = plmn.charAt(i);
      if (c < '0' || c > '9') return 0;
    }
    // The last two characters decide the group. For example, "46001" gives mnc "01" and group 2.
    String mnc = plmn.substring(3, 5);
    switch (mnc) {
      case "00": case "02": case "04": case "07": case "08":
      case "13": case "20":
        return 1;
      case "01": case "06": case "09": case "10":
        return 2;
      case "03": case "05": case "11": case "12": case "59":
        return 3;
      case "15":
        return 4;
      default:
        return 0;
    }
  }

  /** Colour for the operator group of a PLMN. */
  public static int carrierColor(String plmn) {
    // Invalid or unlisted PLMNs reach group 0 and fall through to the default colour.
    switch (operatorType(plmn)) {
      case 1: return 0xFF0086D1;
      case 3: return 0xFF0066B3;
      case 2: return 0xFFE60012;
      case 4: return 0xFFFF6A00;
      default: return 0xFF3A4652;
    }
  }

  /** Wire onSwipeLeft / onSwipeRight callbacks. */
  public static void setScrollListeners(ScrollView scroll, Runnable onSwipeLeft, Runnable onSwipeRight) {
    // Only SwipeScrollView instances take the callbacks; other views are left unchanged. Passing
    // null overwrites a previously set callback with null.
    if (!(scroll instanceof SwipeScrollView)) return;
    SwipeScrollView swipeScroll = (SwipeScrollView) scroll;
    swipeScroll.onSwipeLeft = onSwipeLeft;
    swipeScroll.onSwipeRight = onSwipeRight;
  }

  /** Pill-shaped TextView. {@code style}: 0=accent action, 1=outlined, 2=ghost. */
  public static TextView createButton(Context context, String text, int style) {
    // Style 0 starts with white text and other styles with accent. styleChip then sets the final
    // text colour and background.
    TextView btn = createText(context, text, 12f, style == 0 ? Color.WHITE : ACCENT);
    btn.setGravity(Gravity.CENTER);
    btn.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
    btn.setPadding(dp(18), dp(10), dp(18), dp(10));
    styleChip(btn, style);
    return btn;
  }

  /** Row of labels laid out by weight on a panel background. */
  public static LinearLayout createSegmentRow(Context context, String[] labels, float[] weights) {
    LinearLayout row = createRow(context);
    row.setBackground(solidRound(PANEL_COLOR, 8f));
    int p = dp(9);
    int pv = dp(8);
    row.setPadding(p, pv, p, pv);
    // weights must have at least labels.length entries or indexing throws.
    for (int i = 0; i < labels.length; i++) {
      TextView tv = createText(context, labels[i], 10f, TEXT_SECONDARY);
      row.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weights[i]));
    }
    return row;
  }

  /** Style a pill-shaped TextView. {@code style}: 0=accent action, 1=outlined, 2=ghost. */
  public static void styleChip(TextView chip, int style) {
    if (chip == null) return;
    // Any style other than 0 and 2, including 1 and unknown values, gets the outlined look from
    // the else branch.
    if (style == 0) {
      chip.setTextColor(Color.WHITE);
      chip.setBackground(solidRound(ACCENT, PILL_RADIUS));
    } else if (style == 2) {
      chip.setTextColor(ACCENT);
      chip.setBackground(solidRound(ACCENT_BACKGROUND, PILL_RADIUS));
    } else {
      chip.setTextColor(ACCENT);
      chip.setBackground(roundedBox(PANEL_COLOR, PILL_RADIUS, BORDER_COLOR, 0.5f));
    }
  }

  /** Weighted table row; highlighted background when {@code shaded=true}. */
  public static LinearLayout createCellRowPlain(Context context, String[] cells, float[] weights,
      int[] colors, boolean shaded) {
    return createCellRowWithViews(context, cells, weights, colors, shaded, null);
  }

  /** Check-mark row with a summary and optional detail line. */
  public static LinearLayout createStatusRow(Context context, boolean ok, boolean unknown,
      String summary, String detail) {
    return createCheckRow(context, ok, unknown, summary, detail, false);
  }

  /** Shared table row; populates {@code outViews} if non-null for late colour updates. */
  public static LinearLayout createCellRowWithViews(Context context, String[] cells, float[] weights,
      int[] colors, boolean shaded, TextView[] outViews) {
    LinearLayout row = createRow(context);
    // shaded selects HIGHLIGHT_ROW; otherwise the row is transparent so the parent's background
    // shows through.
    row.setBackgroundColor(shaded ? HIGHLIGHT_ROW : Color.TRANSPARENT);
    int p = dp(7);
    row.setPadding(p, p, p, p);
    // weights, and colors when non-null, must be at least as long as cells or indexing throws.
    for (int i = 0; i < cells.length; i++) {
      // A null cell shows an em dash.
      String cellText = cells[i] != null ? cells[i] : "—";
      TextView tv = createMonoText(context, cellText, 11f, colors != null ? colors[i] : TEXT_PRIMARY);
      row.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weights[i]));
      // outViews may be shorter than cells; extra cells are simply not recorded.
      if (outViews != null && i < outViews.length) outViews[i] = tv;
    }
    return row;
  }

  /** Check-mark row: ✓ when ok, ✗ when failed, ? when unknown. */
  public static LinearLayout createCheckRow(Context context, boolean ok, boolean unknown,
      String summary, String detail, boolean hideWhenPending) {
    LinearLayout row = createRow(context);
    // unknown takes priority over ok, so unknown=true shows "?" in secondary colour whatever ok
    // is.
    String mark = unknown ? "?" : (ok ? "✓" : "✗");
    int markColor = unknown ? TEXT_SECONDARY : (ok ? GOOD : BAD);
    TextView markView = createText(context, mark, 13f, markColor);
    markView.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
    // A fixed 18dp mark column keeps summaries aligned across rows.
    markView.setWidth(dp(18));
    row.addView(markView);
    LinearLayout.LayoutParams summaryParams =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    LinearLayout cell = createVerticalLayout(context);
    cell.addView(createText(context, summary, 12f, TEXT_PRIMARY));
    // A null or empty detail adds no second line.
    if (detail != null && !detail.isEmpty()) {
      cell.addView(createText(context, detail, 10f, TEXT_SECONDARY));
    }
    row.addView(cell, summaryParams);
    int vPad = dp(4);
    // With hideWhenPending, a failed row is GONE and takes no space.
    if (hideWhenPending && !ok && !unknown) {
      row.setVisibility(View.GONE);
      row.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
    } else {
      row.setPadding(0, vPad, 0, vPad);
    }
    return row;
  }

  /** Total of the column widths in dp plus the row padding. */
  public static float sumWidths(float[] weightsDp) {
    // Example: widths {60, 80} give 140 + 14 = 154dp. The 14 matches the 7dp left and right
    // padding that addHeaderRow and addCellRowWithListeners apply.
    float w = 0;
    for (float f : weightsDp) w += f;
    return w + 14; // padding offset
  }

  /** Surface card — background panel, 16dp padding, bottom margin. */
  public static LinearLayout createCard(Context context) {
    LinearLayout card = createVerticalLayout(context);
    GradientDrawable bg = solidRound(CARD_BACKGROUND, 16f);
    card.setBackground(bg);
    int p = dp(16);
    card.setPadding(p, p, p, p);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Leaves a 12dp gap below each card when it is stacked in a vertical LinearLayout.
    params.setMargins(0, 0, 0, dp(12));
    card.setLayoutParams(params);
    return card;
  }

  /** Convenience wrapper for the caller that only needs the container LinearLayout. */
  public static LinearLayout createHeroCardLayout(Context context, String value, String unit,
      String label, int color) {
    // The value, unit and label views in the MetricView are discarded, so the caller cannot update
    // them later.
    return createHeroCard(context, value, unit, label, color).container;
  }

  /** Pill label with 11sp text. */
  public static TextView createLabel(Context context, String text, boolean accent) {
    return createTextPill(context, text, accent, 11f);
  }

  /** Hero metric bundle: container + value + label views. */
  public static MetricView createHeroCard(Context context, String value, String unit,
      String label, int color) {
    LinearLayout card = createVerticalLayout(context);
    card.setGravity(Gravity.CENTER);
    // The background is the metric colour tinted into the card background, so it follows the
    // active palette.
    int tint = surfaceTint(color);
    GradientDrawable heroBg = solidRound(tint, 12f);
    card.setBackground(heroBg);
    int p = dp(10);
    card.setPadding(p, p, p, p);

    TextView valueView = createMonoText(context, value, 22f, color);
    valueView.setTypeface(android.graphics.Typeface.MONOSPACE, android.graphics.Typeface.BOLD);
    valueView.setGravity(Gravity.CENTER);
    card.addView(valueView);

    // unitView stays null when unit is null or empty, and MetricView receives that null.
    TextView unitView = null;
    if (unit != null && !unit.isEmpty()) {
      unitView = createText(context, unit, 10f, TEXT_SECONDARY);
      unitView.setGravity(Gravity.CENTER);
      card.addView(unitView);
    }

    TextView labelView = createText(context, label, 11f, TEXT_SECONDARY);
    labelView.setGravity(Gravity.CENTER);
    card.addView(labelView);

    return new MetricView(card, valueView, unitView, labelView, color);
  }
  /** Pill-shaped toggle — selected and unselected states share the same shape. */
  public static TextView createTextPill(Context context, String text, boolean selected, float sizePx) {
    TextView pill = createText(context, text, sizePx, selected ? ACCENT : TEXT_SECONDARY);
    pill.setPadding(dp(12), dp(6), dp(12), dp(6));
    // styleToggle sets the same text colour again and supplies the pill background for the chosen
    // state.
    styleToggle(pill, selected);
    return pill;
  }

  /** Linear color blend: {@code ratio} is clamped 0..1, colour channels blended at 0xFF alpha. */
  public static int blendColors(int a, int b, float ratio) {
    // An out-of-range ratio is clamped: 1.5 acts as 1 and returns b's channels. Both input alphas
    // are ignored, so the result is always opaque. Channels are truncated, so a 0.5 blend of 0 and
    // 255 gives 127.
    float clamped = Math.max(0f, Math.min(1f, ratio));
    float ia = 1f - clamped;
    int r = (int) (Color.red(a) * ia + Color.red(b) * clamped);
    int g = (int) (Color.green(a) * ia + Color.green(b) * clamped);
    int bl = (int) (Color.blue(a) * ia + Color.blue(b) * clamped);
    return Color.argb(0xFF, r, g, bl);
  }

  /** Wrap-content params with a 6dp right margin. */
  public static LinearLayout.LayoutParams createMarginParams() {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, 0, dp(6), 0);
    return params;
  }

  /** Plain TextView without extra font padding. */
  public static TextView createText(Context context, String text, float sizePx, int color) {
    TextView view = new TextView(context);
    view.setText(text);
    // setTextSize with a single float takes scaled pixels (sp), so the text follows the user's
    // font scale.
    view.setTextSize(sizePx);
    view.setTextColor(color);
    // Removing font padding keeps the text box tight, so the dp paddings that callers set define
    // the spacing.
    view.setIncludeFontPadding(false);
    return view;
  }

  /** Apply toggle/tab state — selected uses accent-background; unselected uses panel. */
  public static void styleToggle(TextView view, boolean selected) {
    if (view == null) return;
    view.setTextColor(selected ? ACCENT : TEXT_SECONDARY);
    view.setBackground(solidRound(selected ? ACCENT_BACKGROUND : PANEL_COLOR, PILL_RADIUS));
  }

  /** Vertical-orientation LinearLayout. */
  public static LinearLayout createVerticalLayout(Context context) {
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  /** Solid round-rect drawable with no stroke (panel-backed surfaces). */
  public static GradientDrawable solidRound(int fillColor, float radiusDp) {
    // Stroke colour 0 tells roundedBox to skip the outline.
    return roundedBox(fillColor, radiusDp, 0, 0f);
  }

  /** Round-rect drawable with fill + stroke — softens panel/card edges. */
  public static GradientDrawable roundedBox(int fillColor, float radiusDp,
      int strokeColor, float strokeWidthDp) {
    GradientDrawable gd = new GradientDrawable();
    gd.setColor(fillColor);
    gd.setCornerRadius(dp(radiusDp));
    // The stroke is drawn only when the colour is non-zero and the width is positive; solidRound
    // relies on this. At density 3, 0.5dp becomes (int)(1.5+0.5)=2 px.
    if (strokeColor != 0 && strokeWidthDp > 0f) {
      gd.setStroke(dp(strokeWidthDp), strokeColor);
    }
    return gd;
  }

  /** RSRP level index from BandThresholds. */
  public static int readRsrp(Integer value) {
    // The level for key "rsrp" comes entirely from BandThresholds.levelOf, including what a null
    // value maps to.
    return BandThresholds.levelOf("rsrp", value);
  }

  /** Fixed-width sub-view for inside a row (useful when the row has mixed sizes). */
  public static void addFixedWidthView(LinearLayout parent, View v, float widthDp) {
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(widthDp),
        ViewGroup.LayoutParams.WRAP_CONTENT);
    parent.addView(v, p);
  }

  /** Resolve the RSRP level colour from a raw RSRP value. */
  public static int rsrpColor(Integer rsrpDbm) {
    int level = readRsrp(rsrpDbm);
    // The level count is passed along so levelColor stretches the five colours over however many
    // levels the thresholds define.
    return levelColor(level, BandThresholds.getLevelCount("rsrp"));
  }

  /** Add a table header row (panel background, secondary text). */
  public static void addHeaderRow(LinearLayout host, Context context, String[] cells, float[] weightsDp) {
    LinearLayout row = createRow(context);
    // TOP gravity makes multi-line header cells line up at their first line.
    row.setGravity(Gravity.TOP);
    row.setBackground(solidRound(PANEL_COLOR, 8f));
    int hp = dp(7);
    int vp = dp(8);
    row.setPadding(hp, vp, hp, vp);
    for (int i = 0; i < cells.length; i++) {
      TextView header = createText(context, cells[i], 10f, TEXT_SECONDARY);
      LinearLayout.LayoutParams p =
          new LinearLayout.LayoutParams(dp(weightsDp[i]), ViewGroup.LayoutParams.WRAP_CONTENT);
      row.addView(header, p);
    }
    host.addView(row, createRowParams(weightsDp));
  }

  /** Level 1..5 from thresholds -10/-14/-17/-20; 0 when the value is null. */
  public static int rsrpLevel(Integer rsrpDbm) {
    // Null returns 0, which tintForLevel turns into TEXT_SECONDARY.
    if (rsrpDbm == null) return 0;
    int v = rsrpDbm.intValue();
    // Checks run from the highest band down, so the first threshold met wins. For example, -12
    // fails >= -10 but passes >= -14, giving 4; -21 gives 1.
    if (v >= -10) return 5; // excellent
    if (v >= -14) return 4; // good
    if (v >= -17) return 3; // fair
    if (v >= -20) return 2; // poor
    return 1; // bad
  }

  /** Level colour for rsrpLevel. */
  public static int rsrpTint(Integer rsrpDbm) {
    return tintForLevel(rsrpLevel(rsrpDbm));
  }

  /** Add a data row (alternate background shading for readability). */
  public static void addCellRow(LinearLayout host, Context context, String[] cells, float[] weightsDp,
      int[] colors, boolean alternate) {
    addCellRowWithListeners(host, context, cells, weightsDp, colors, alternate, null);
  }

  /** Add a data row with optional per-cell tap listeners (makes cell text underlined). */
  public static void addCellRowWithListeners(LinearLayout host, Context context, String[] cells,
      float[] weightsDp, int[] colors, boolean alternate, android.view.View.OnClickListener[] listeners) {
    LinearLayout row = createRow(context);
    row.setGravity(Gravity.TOP);
    // Unlike createCellRowWithViews, this row is added to host directly, with fixed dp widths.
    row.setBackgroundColor(alternate ? HIGHLIGHT_ROW : Color.TRANSPARENT);
    int cp = dp(7);
    row.setPadding(cp, cp, cp, cp);
    for (int i = 0; i < cells.length; i++) {
      String cellText = cells[i] != null ? cells[i] : "—";
      TextView cell = createMonoText(context, cellText, 11f, colors != null ? colors[i] : TEXT_PRIMARY);
      // listeners may be shorter than cells or contain nulls; those cells stay plain and
      // untappable.
      if (listeners != null && i < listeners.length && listeners[i] != null) {
        cell.setOnClickListener(listeners[i]);
        // The underline flag is ORed into the existing paint flags so the others are kept.
        cell.setPaintFlags(cell.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
      }
      LinearLayout.LayoutParams p =
          new LinearLayout.LayoutParams(dp(weightsDp[i]), ViewGroup.LayoutParams.WRAP_CONTENT);
      row.addView(cell, p);
    }
    host.addView(row, createRowParams(weightsDp));
  }

  /** Level 1..5 from thresholds -65/-75/-85/-95; 0 when the value is null. */
  public static int rsrqLevel(Integer rsrqRaw) {
    if (rsrqRaw == null) return 0;
    int v = rsrqRaw.intValue();
    // Example: -80 fails -65 and -75 but passes -85, giving 3. Anything below -95 gives 1.
    if (v >= -65) return 5;
    if (v >= -75) return 4;
    if (v >= -85) return 3;
    if (v >= -95) return 2;
    return 1;
  }

  public static void setDarkMode(boolean dark) {
    // The flag switches colorForIndex's palette immediately, and the assignments below replace
    // every mutable palette colour. Views already built keep the colours they were given, so
    // screens must be rebuilt to follow the new mode.
    isDarkMode = dark;
    if (dark) {
      // The dark branch repeats the field initialisers, so setDarkMode(true) after a light switch
      // restores the startup palette exactly.
      BG_DARKEST = 0xFF101418;
      CARD_BACKGROUND = 0xFF1A1F26;
      PANEL_COLOR = 0xFF222833;
      BORDER_COLOR = 0xFF2A313C;
      TILE_BORDER = 0xFF20262F;
      TEXT_PRIMARY = 0xFFE2E7EE;
      TEXT_SECONDARY = 0xFF95A1AE;
      ACCENT = 0xFF7CB2FF;
      ACCENT_BACKGROUND = 0xFF1C2B45;
      MUTED = 0xFF2A3B5C;
      GOOD = 0xFF6DD58C;
      WARN = 0xFFE3B341;
      BAD = 0xFFFF7B72;
      SHADE = 0xFFC297FF;
      HIGHLIGHT_ROW = 0xFF1B2740;
      OVERLAY_COLOR = 0xE61A1F26;
      DIM_OVERLAY = 0x227CB2FF;
      SIGNAL_FAIR = 0xFFA8D08D;
      SIGNAL_POOR = 0xFFEF9F6A;
    } else {
      BG_DARKEST = 0xFFF6F8FB;
      CARD_BACKGROUND = 0xFFFFFFFF;
      PANEL_COLOR = 0xFFEDF1F7;
      BORDER_COLOR = 0xFFC9D1DC;
      TILE_BORDER = 0xFFE1E7EF;
      TEXT_PRIMARY = 0xFF1A1C1E;
      TEXT_SECONDARY = 0xFF48505A;
      ACCENT = 0xFF0B57D0;
      ACCENT_BACKGROUND = 0xFFDCE6FA;
      MUTED = 0xFFDCE6FA;
      GOOD = 0xFF1E7B36;
      WARN = 0xFF8A6100;
      BAD = 0xFFC5221F;
      SHADE = 0xFF6A3FC0;
      HIGHLIGHT_ROW = 0xFFE3ECFC;
      OVERLAY_COLOR = 0xE6FFFFFF;
      DIM_OVERLAY = 0x1F0B57D0;
      SIGNAL_FAIR = 0xFF4E7A1E;
      SIGNAL_POOR = 0xFFBC4C00;
    }
  }

  /** Level colour for rsrqLevel. */
  public static int rsrqTint(Integer rsrqRaw) {
    return tintForLevel(rsrqLevel(rsrqRaw));
  }

  /** Adds a 22dp full-height edge bar to the parent: at the start edge for a
   *  positive direction, at the end edge otherwise. */
  private static View addSwipeHint(ViewGroup parent, final int direction) {
    // No parent means no hint bar and a null return, which slideOut checks before removing.
    if (parent == null) return null;
    int w = dp(22);
    if (w <= 0) return null;
    View bar = new View(parent.getContext());
    // direction > 0 picks the left-edge variant of the background.
    bar.setBackground(createDotBackground(direction > 0, w));
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w,
        FrameLayout.LayoutParams.MATCH_PARENT);
    // Gravity in FrameLayout.LayoutParams takes effect when the parent is a FrameLayout.
    lp.gravity = (direction > 0) ? Gravity.START : Gravity.END;
    parent.addView(bar, lp);
    return bar;
  }

  /** Section header — bold primary label with top and 8dp bottom margin. */
  /** The top bar of a tool screen: "← 返回" on the left, the bold title in the middle, "关闭" on the right. */
  public static LinearLayout createTopBar(Context context, String title, View.OnClickListener onBack,
      View.OnClickListener onClose) {
    LinearLayout bar = createRow(context);
    bar.setPadding(dp(10), dp(8), dp(10), dp(8));
    TextView back = createText(context, "← 返回", 13, ACCENT);
    back.setOnClickListener(onBack);
    bar.addView(back);
    TextView titleView = createText(context, title, 13, TEXT_PRIMARY);
    boldify(titleView);
    titleView.setGravity(Gravity.CENTER);
    bar.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1f));
    TextView close = createText(context, "关闭", 12.5f, TEXT_SECONDARY);
    close.setOnClickListener(onClose);
    bar.addView(close);
    return bar;
  }

  public static LinearLayout createSectionTitle(Context context, String title) {
    LinearLayout row = createRow(context);
    TextView label = createText(context, title, 15f, TEXT_PRIMARY);
    label.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
    row.addView(label);
    LinearLayout.LayoutParams rp =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    // Sets a 2dp left inset, 14dp above and 8dp below, so sections are spaced apart from the cards
    // before them.
    rp.setMargins(dp(2), dp(14), 0, dp(8));
    row.setLayoutParams(rp);
    return row;
  }

  /** Inline tag — compact pill with tinted background. */
  public static TextView createTag(Context context, String text, int bgColor, int textColor) {
    TextView tag = createText(context, text, 10f, textColor);
    tag.setPadding(dp(6), dp(2), dp(6), dp(2));
    // A 4dp radius gives tags small rounded corners, unlike the fully rounded pills.
    tag.setBackground(solidRound(bgColor, 4f));
    return tag;
  }

  /** Level-based color: 1=BAD, 2=SIGNAL_POOR, 3=WARN, 4=SIGNAL_FAIR, 5=GOOD, default=TEXT_SECONDARY. */
  public static int tintForLevel(int level) {
    // Levels outside 1..5, including the 0 that rsrpLevel and rsrqLevel return for null, fall to
    // TEXT_SECONDARY.
    switch (level) {
      case 5: return GOOD;
      case 4: return SIGNAL_FAIR;
      case 3: return WARN;
      case 2: return SIGNAL_POOR;
      case 1: return BAD;
      default: return TEXT_SECONDARY;
    }
  }

  /** SINR level index from BandThresholds. */
  public static int readSinr(Integer sinrDb) {
    // The level for key "sinr" comes entirely from BandThresholds.levelOf.
    return BandThresholds.levelOf("sinr", sinrDb);
  }

  /** Resolve the SINR level colour from a raw SINR value. */
  public static int sinrColor(Integer sinrDb) {
    int level = readSinr(sinrDb);
    // Like rsrpColor, this maps through levelColor using the SINR level count.
    return levelColor(level, BandThresholds.getLevelCount("sinr"));
  }

  /** Make the view's current typeface bold. */
  public static TextView boldify(TextView tv) {
    // Keeps the current typeface family, such as monospace from createMonoText, while making it
    // bold.
    tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
    return tv;
  }

  /** Fixed-height spacer view. */
  public static View createVerticalSpacer(Context context, float heightDp) {
    View spacer = new View(context);
    // 1 px wide; only the height matters inside a vertical layout.
    spacer.setLayoutParams(new LinearLayout.LayoutParams(1, dp(heightDp)));
    return spacer;
  }

  /** Convert dp to pixels using the display density. */
  public static int dp(float v) {
    // Rounds to the nearest pixel by adding 0.5 before truncating. For example, 10dp at density
    // 2.75 gives (int)28.0=28, and 0.5dp at density 1 gives 1 px.
    return (int) (v * density + 0.5f);
  }

  /** Vertical container with an optional title above the content. */
  public static LinearLayout createCardWithContent(Context context, View title, View content) {
    LinearLayout card = createVerticalLayout(context);
    if (title != null) {
      card.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    LinearLayout.LayoutParams contentParams =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    // The 4dp gap above the content is applied even when there is no title.
    contentParams.setMargins(0, dp(4), 0, 0);
    card.addView(content, contentParams);
    LinearLayout.LayoutParams cardParams =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    // Leaves a 10dp gap below the card, slightly less than createCard's 12dp.
    cardParams.setMargins(0, 0, 0, dp(10));
    card.setLayoutParams(cardParams);
    return card;
  }

  /** Colour for a level index on a scale of totalLevels: 0 maps to GOOD, the last level to BAD;
   *  negative levels give TEXT_SECONDARY. */
  public static int levelColor(int level, int totalLevels) {
    // Negative levels get secondary text colour, not a place on the scale.
    if (level < 0) return TEXT_SECONDARY;
    int[] colors = {GOOD, SIGNAL_FAIR, WARN, SIGNAL_POOR, BAD};
    // Fewer than two levels is treated as two, so the divisor tl-1 is never zero.
    int tl = totalLevels < 2 ? 2 : totalLevels;
    // Levels past the end are clamped to the last level, which maps to BAD.
    int clamped = level > tl - 1 ? tl - 1 : level;
    // Scales the level onto the five colours. Example: with totalLevels 4, level 2 gives
    // round(8/3)=3 (SIGNAL_POOR), level 3 gives 4 (BAD) and level 0 gives 0 (GOOD). With 5 levels
    // the mapping is one to one.
    int idx = Math.round((float) (clamped * 4) / (float) (tl - 1));
    return colors[idx];
  }

  /** Oval drawable with a solid fill color. */
  public static GradientDrawable createDot(int color) {
    GradientDrawable dot = new GradientDrawable();
    dot.setShape(GradientDrawable.OVAL);
    dot.setColor(color);
    return dot;
  }

  /** Oval drawable with an optional outline. */
  public static GradientDrawable createOutlinedDot(int baseColor, int ringColor, float ringDp) {
    GradientDrawable dot = createDot(baseColor);
    // The ring is added only for a non-zero colour and a positive width; otherwise this is a plain
    // createDot.
    if (ringColor != 0 && ringDp > 0) {
      dot.setStroke(dp(ringDp), ringColor);
    }
    return dot;
  }

  /** Detach a view from its parent quietly. */
  static void detachFromParent(View view) {
    if (view == null) return;
    ViewParent parent = view.getParent();
    // Only ViewGroup parents are handled; a view with no parent is left as it is.
    if (parent instanceof ViewGroup) {
      ((ViewGroup) parent).removeView(view);
    }
  }

  /** Full-width horizontal hairline divider. */
  public static View createDivider(Context context, int color) {
    View view = new View(context);
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            Math.max(1, dp(0.5f)));
    view.setLayoutParams(params);
    view.setBackgroundColor(color);
    return view;
  }

  /**
   * ViewGroup that places children left to right and starts a new row when
   * the next child would exceed the available width.  Positions are computed
   * in onMeasure.
   */
  public static class Flow extends ViewGroup {
    /**
     * The pixel gaps are fixed at construction using the density current at that time.
     */
    private final int hGap;
    private final int vGap;
    /** Scratch arrays reused across onMeasure calls while large enough. */
    private int[] childXs = new int[0];
    private int[] childYs = new int[0];

    /** Reusable defaults so the hot measure path avoids per-child allocations. */
    private final ViewGroup.MarginLayoutParams defaultParams =
        new ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

    public Flow(Context context, float hGapDp, float vGapDp) {
      super(context);
      hGap = dp(hGapDp);
      vGap = dp(vGapDp);
    }

    /** Layout-params helper — always returns MarginLayoutParams. */
    private ViewGroup.MarginLayoutParams paramsOf(View child) {
      ViewGroup.LayoutParams lp = child.getLayoutParams();
      if (lp instanceof ViewGroup.MarginLayoutParams) return (ViewGroup.MarginLayoutParams) lp;
      return defaultParams;
    }

    /**
     * Rejecting non-margin params makes addView convert them through generateLayoutParams, so
     * every child ends up with margins.
     */
    @Override protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
      return p instanceof ViewGroup.MarginLayoutParams;
    }

    @Override protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
      return new ViewGroup.MarginLayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
      // Existing margin params are reused as they are. Other params are wrapped, keeping width and
      // height with zero margins.
      return p instanceof ViewGroup.MarginLayoutParams
          ? (ViewGroup.MarginLayoutParams) p
          : new ViewGroup.MarginLayoutParams(p);
    }

    /**
     * Reads the positions from the latest onMeasure, so measure must run first with the same set
     * of children.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
      int count = getChildCount();
      for (int i = 0; i < count; i++) {
        View child = getChildAt(i);
        if (child.getVisibility() == GONE) continue;
        if (childXs[i] < 0) continue;
        // Stored positions exclude padding, which is added here.
        int x = childXs[i] + getPaddingLeft();
        int y = childYs[i] + getPaddingTop();
        child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
      }
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // The width available for content inside the horizontal padding.
      int width = View.MeasureSpec.getSize(widthMeasureSpec)
          - getPaddingLeft() - getPaddingRight();
      // When the width is not exact (wrap_content or unspecified), rows wrap at no less than
      // 280dp. Under UNSPECIFIED the spec size can be 0, so this floor is what gives rows any
      // width.
      if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.EXACTLY) {
        width = Math.max(width, dp(280));
      }

      int count = getChildCount();
      // The arrays are replaced only when too small; larger arrays from earlier passes are kept.
      if (childXs.length < count) {
        childXs = new int[count];
        childYs = new int[count];
      }

      int cursorX = 0, cursorY = 0, rowHeight = 0, maxWidth = 0;

      for (int i = 0; i < count; i++) {
        View child = getChildAt(i);
        if (child.getVisibility() == GONE) {
          childXs[i] = -1;
          continue;
        }
        ViewGroup.MarginLayoutParams lp = paramsOf(child);
        int lpWidth = lp.width;
        // wrap_content and match_parent children are both limited to the full row width with
        // AT_MOST; fixed widths are measured exactly. Height is left unconstrained.
        int measuredWidth = lpWidth == ViewGroup.LayoutParams.WRAP_CONTENT
            || lpWidth == ViewGroup.LayoutParams.MATCH_PARENT
            ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
            : View.MeasureSpec.makeMeasureSpec(lpWidth, View.MeasureSpec.EXACTLY);
        child.measure(measuredWidth, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int childW = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
        int childH = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

        // A new row starts only when the current one already holds something, so the first child
        // on a row is placed even if it is wider than the row. Example: width 300 px, hGap 12 and
        // children 140 wide: the first sits at 0 and the second at 152, ending at 292. The third
        // would reach 444, past 300, so it starts a new row at x 0 and y = rowHeight + vGap.
        if (cursorX > 0 && cursorX + hGap + childW > width) {
          maxWidth = Math.max(maxWidth, cursorX);
          cursorX = 0;
          cursorY += rowHeight + vGap;
          rowHeight = 0;
        }
        // The gap goes only between items, never before the first item in a row.
        if (cursorX > 0) cursorX += hGap;
        // Recorded positions include the left and top margins, while childW already counts both
        // horizontal margins for advancing the cursor.
        childXs[i] = cursorX + lp.leftMargin;
        childYs[i] = cursorY + lp.topMargin;
        cursorX += childW;
        rowHeight = Math.max(rowHeight, childH);
      }
      // The last row is never closed by a wrap, so its width is counted here.
      maxWidth = Math.max(maxWidth, cursorX);
      // resolveSize returns the spec size under EXACTLY and the smaller of content size and spec
      // size under AT_MOST, so the content height always includes the final row.
      setMeasuredDimension(
          View.resolveSize(maxWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
          View.resolveSize(cursorY + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }
  }
}
