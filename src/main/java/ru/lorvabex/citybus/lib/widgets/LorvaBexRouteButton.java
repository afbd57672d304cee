/*
 * Shows a transit route number as a TextView that is sized and drawn according to the route. For
 * each route it picks a background drawable by route type, clickability and size scale. It sizes
 * the layout params as a square or a wider box, and sets the text to one line with the route
 * number or to two lines split from the name. setRoute drives all three steps, while setClickable,
 * setLayoutParams and setSizeScale each redo only the step that depends on what they change.
 * mSizeScale selects small drawables below 1.0 and multiplies the box dimensions.
 */
package ru.lorvabex.citybus.lib.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import ru.lorvabex.citybus.lib.R;
import ru.lorvabex.citybus.lib.data.LorvaBexRoute;

public class LorvaBexRouteButton extends LorvaBexBaseTextView {
    /**
     * Text sizes are passed to setTextSize(float), so they are in scaled pixels; a scale below 1.0
     * multiplies them.
     */
    private static final int TEXT_SIZE_TWOLINES = 10;
    private static final int TEXT_SIZE_ONELINE = 18;
    private LorvaBexRoute mRoute;

    private float mSizeScale;

    /**
     * Writes width and height into the given params object in place and requests no layout itself.
     * Both come from resources multiplied by mSizeScale. Height is always route_num_height; width
     * is route_num_width only when the name splits into exactly two parts, otherwise the box is
     * square. For example "A - B" gets the wide box, while "A - B - C", an empty name or a null
     * route get height by height. Null params are left alone.
     */
    protected void updateLayoutForRoute(Context context, LorvaBexRoute route, ViewGroup.LayoutParams layout) {

        if (layout != null) {

            Resources resources = context.getResources();
            float horHeight = resources.getDimension(R.dimen.route_num_height) * mSizeScale;
            float horWidth = resources.getDimension(R.dimen.route_num_width) * mSizeScale;
            float density = resources.getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT * mSizeScale;

            if (route == null) {
                layout.width = (int)horHeight;
                layout.height = (int)horHeight;
            } else {
                if (TextUtils.isEmpty(route.Name)) {
                    layout.width = (int) horHeight;
                    layout.height = (int) horHeight;
                } else {

                    // TextUtils.split treats the separator as a regular expression, but " - " has
                    // no special characters, so it splits on the literal spaced dash.
                    String[] title = TextUtils.split(route.Name, " - ");
                    if (title.length != 2) {
                        layout.width = (int) horHeight;
                        layout.height = (int) horHeight;
                    } else {
                        layout.width = (int) horWidth;
                        layout.height = (int) horHeight;
                    }
                }
            }
        }
    }

    public LorvaBexRouteButton(Context context) {
        this(context, null, R.attr.lorvabexRouteButtonStyle);
    }

    public LorvaBexRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.lorvabexRouteButtonStyle);
    }

    public LorvaBexRouteButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        // A scale of 1.0 keeps full-size drawables and unscaled dimensions when no attributes are
        // given or sizeScale is absent.
        mSizeScale = 1.0f;

        if (attrs != null) {
            TypedArray ta =
                context.obtainStyledAttributes(attrs, R.styleable.LorvaBexRouteButton,
                    defStyle, 0);
            try {
                mSizeScale = ta.getFloat(R.styleable.LorvaBexRouteButton_sizeScale, 1.0f);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ta.recycle();
            }
        }
        // The base constructor's setClickable chose the background while the scale was still 0.
        updateBackground(getRoute());
    }

    public LorvaBexRoute getRoute() {
        return mRoute;
    }

    /**
     * mRoute is stored first because, when getLayoutParams still returns null here, the
     * setLayoutParams override sizes the params later from the stored route.
     */
    public void setRoute(LorvaBexRoute route) {
        mRoute = route;
        updateBackground(route);
        updateLayoutForRoute(getContext(), route, getLayoutParams());
        if (route == null) {
            setLines(1);
            setText(R.string.text_wo_number);
            // Scales below 1.0 shrink the text; 0.5 gives 9 for one line or 5 for two lines.
            // Scales of 1.0 or more keep the base sizes, while the box dimensions still grow.
            setTextSize(mSizeScale < 1.0f ? TEXT_SIZE_ONELINE * mSizeScale : TEXT_SIZE_ONELINE);
        } else {

            if (TextUtils.isEmpty(route.Name)) {
                setOneLineTitle(route);
            } else {

                String[] title = TextUtils.split(route.Name, " - ");
                if (title.length != 2) {
                    setOneLineTitle(route);
                } else {
                    // Exactly two parts are shown on separate lines at the smaller two-line size,
                    // so "A - B" becomes A above B.
                    setLines(2);
                    setTextSize(mSizeScale < 1.0f ? TEXT_SIZE_TWOLINES * mSizeScale : TEXT_SIZE_TWOLINES);
                    setText(String.format("%s\n%s", title[0], title[1]));
                }
            }
        }
    }

    public float getSizeScale() {
        return mSizeScale;
    }

    /**
     * Only the layout size follows the new scale at once. The background keeps its old choice
     * until setClickable or setRoute runs, and the text size until setRoute runs.
     */
    public void setSizeScale(float sizeScale) {
        mSizeScale = sizeScale;
        updateLayoutForRoute(getContext(), getRoute(), getLayoutParams());
        requestLayout();
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        updateBackground(getRoute());
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Sizes the incoming params before the superclass stores them, so widths and heights from
        // XML or from a caller are replaced by the route sizing.
        updateLayoutForRoute(getContext(), getRoute(), params);
        super.setLayoutParams(params);
    }

    /**
     * Clickable views use the plain drawable and non-clickable ones the _normal variant, and
     * scales below 1.0 pick the small set. A null route and any unrecognised type fall back to the
     * bus drawables. For example, a ROUTE_TYPE_TROLL route that is not clickable at scale 0.8 gets
     * ic_route_num_small_troll_normal.
     */
    private void updateBackground(LorvaBexRoute route) {
        if (route == null) {
            setBackgroundResource(
                isClickable() ?
                    (mSizeScale < 1.0f ? R.drawable.ic_route_num_small_bus : R.drawable.ic_route_num_bus) :
                    (mSizeScale < 1.0f ? R.drawable.ic_route_num_small_bus_normal : R.drawable.ic_route_num_bus_normal));
        } else {
            switch (route.Type) {
                case LorvaBexRoute.ROUTE_TYPE_BUS:
                    setBackgroundResource(
                        isClickable() ?
                            (mSizeScale < 1.0f ? R.drawable.ic_route_num_small_bus : R.drawable.ic_route_num_bus) :
                            (mSizeScale < 1.0f ? R.drawable.ic_route_num_small_bus_normal : R.drawable.ic_route_num_bus_normal));
                    break;
                case LorvaBexRoute.ROUTE_TYPE_TROLL:
                    setBackgroundResource(
                        isClickable() ?
                            (mSizeScale < 1.0f ? R.drawable.ic_route_num_small_troll : R.drawable.ic_route_num_troll) :
                            (mSizeScale < 1.0f ? R.drawable.ic_route_num_small_troll_normal : R.drawable.ic_route_num_troll_normal));
                    break;
                case LorvaBexRoute.ROUTE_TYPE_TRAM:
                    setBackgroundResource(
                        isClickable() ?
                            (mSizeScale < 1.0f ? R.drawable.ic_route_num_small_tram : R.drawable.ic_route_num_tram) :
                            (mSizeScale < 1.0f ? R.drawable.ic_route_num_small_tram_normal : R.drawable.ic_route_num_tram_normal));
                    break;
                case LorvaBexRoute.ROUTE_TYPE_TRAIN:
                    setBackgroundResource(
                        isClickable() ?
                            (mSizeScale < 1.0f ? R.drawable.ic_route_num_small_train : R.drawable.ic_route_num_train) :
                            (mSizeScale < 1.0f ? R.drawable.ic_route_num_small_train_normal : R.drawable.ic_route_num_train_normal));
                    break;
                default:
                    setBackgroundResource(
                        isClickable() ?
                            (mSizeScale < 1.0f ? R.drawable.ic_route_num_small_bus : R.drawable.ic_route_num_bus) :
                            (mSizeScale < 1.0f ? R.drawable.ic_route_num_small_bus_normal : R.drawable.ic_route_num_bus_normal));
                    break;
            }
        }
    }

    /**
     * Shows route.Route on one line at the larger size instead of the name.
     */
    private void setOneLineTitle(LorvaBexRoute route) {
        setLines(1);
        setText(route.Route);
        setTextSize(mSizeScale < 1.0f ? TEXT_SIZE_ONELINE * mSizeScale : TEXT_SIZE_ONELINE);
    }
}
