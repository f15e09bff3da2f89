/*
 * Shows a dialog in which the user picks one of the numbered photo frames, and hands each pick to
 * the caller through the OnDialogResult callback. onCreate reads the purchase flag from shared
 * preferences and inflates either the free or the paid layout. It then calls loadingUI to bind the
 * views, updateUI to mark the current frame, scrollToFrame to bring that frame's row into view,
 * and wiringUI to attach the click handlers. The frame field is the shared state: the click
 * handlers write it, then updateUI and the listener read it. In the free layout only the first
 * eight tiles select a frame, and the remaining tiles lead to the purchase screen.
 */
package developer.laijiajing.photowidget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

/**
 * The dialog does not store the chosen frame anywhere itself; it only passes each code to the
 * listener, so applying or saving the choice is up to the caller.
 */
public class DialogFrame extends Dialog{

    /**
     * Together with database1_a, this names the shared-preferences file and boolean key that
     * isPaidVersion reads. Code that sets the purchase flag must use the same name and key, or the
     * paid layout never appears.
     */
    String database1 = "ia_purchase_data";
    String database1_a = "user_paid";

    /**
     * Kept apart from the Dialog's own context because isPaidVersion uses it to open preferences
     * and buyPremium uses it to start the purchase activity.
     */
    Context context;
    /**
     * Scroll container for the frame grid; only scrollToFrame uses it.
     */
    ScrollView sv;

    /**
     * Used only in the free layout, where tapping remove_frame hides page_1 and shows page_2; both
     * stay null in the paid layout.
     */
    RelativeLayout page_1, page_2;

    /**
     * Code of the selected frame. Codes 1 to 12 and 14 to 17 belong to frame tiles, and 13 is what
     * the remove-frame tile sends. It starts as the constructor value and is overwritten by each
     * selecting click before the listener is told.
     */
    int frame;
    // whether onCreate chose the paid layout; a purchase made while the dialog is open does not
    // change it
    boolean paidLayout;
    /**
     * One tappable tile per frame code, bound in both layouts. In the paid layout they map in
     * order dc=1 through iooc=12, then iop=14, ms=15, iopi=16, iogr=17.
     */
    RelativeLayout
        dc, iw, dw, mg, ab, ip,
        iob, ior, iobr, ioo, iog, iooc,
        iop, ms, iopi, iogr;
    /**
     * Check-mark overlays for the tiles above. The free layout binds only dc_checked through
     * ior_checked, so the other eight stay null there.
     */
    LinearLayout
        dc_checked, iw_checked, dw_checked, mg_checked, ab_checked, ip_checked,
        iob_checked, ior_checked, iobr_checked, ioo_checked, iog_checked, iooc_checked,
        iop_checked, ms_checked, iopi_checked, iogr_checked;

    /**
     * Grid rows used only as scroll targets, each holding two frame codes; row_5 to row_8 are
     * bound only in the paid layout.
     */
    LinearLayout row_1, row_2, row_3, row_4, row_5, row_6, row_7, row_8;
    /**
     * remove_frame is bound in both layouts, and confirm_remove_frame only in the free one.
     */
    RelativeLayout remove_frame, confirm_remove_frame;
    /**
     * Check mark for code 13; bound only in the paid layout.
     */
    ImageView remove_frame_checked;


    /**
     * frame is the code to show as selected when the dialog opens. No view work happens here,
     * because the layout is not inflated until onCreate.
     */
    public DialogFrame(Context context, int frame) {
        super(context);
        this.context = context;
        this.frame = frame;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since the window does not accept feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        paidLayout = isPaidVersion();
        if (!paidLayout) {
            setContentView(R.layout.dialog_frame_free);
        } else {
            setContentView(R.layout.dialog_frame_paid);
        }

        // Order matters: loadingUI fills the view fields that updateUI, scrollToFrame and wiringUI
        // all dereference, so it has to run first.
        loadingUI();
        updateUI();
        scrollToFrame();
        wiringUI();
    }

    /**
     * Each call reads the flag again from shared preferences rather than caching it. A missing key
     * reads as false, so the free layout is the default. onCreate, loadingUI and wiringUI each
     * branch on it separately, and each branch works with a different set of views, so all of them
     * must agree with the layout chosen in onCreate. updateUI also runs after a purchase, so it
     * branches on paidLayout instead.
     */
    private boolean isPaidVersion() {
        // is it the paid version?
        return this.context.getSharedPreferences(database1, Activity.MODE_PRIVATE).getBoolean(database1_a, false);
    }

    /**
     * Opens IapActivity on top of the dialog. The layout is picked only in onCreate, so this
     * dialog keeps the free layout even if the purchase succeeds.
     */
    private void buyPremium(){
        Intent intent = new Intent(this.context.getApplicationContext(), IapActivity.class);
        this.context.startActivity(intent);
    }

    /**
     * findViewById returns null for an id the inflated layout lacks, so the two branches bind
     * different subsets. Only the free branch binds page_1, page_2 and confirm_remove_frame. Only
     * the paid branch binds row_5 to row_8, iobr_checked through iogr_checked, and
     * remove_frame_checked.
     */
    private void loadingUI(){
        if (!isPaidVersion()) {
            page_1 = (RelativeLayout) findViewById(R.id.page_1);
            page_2 = (RelativeLayout) findViewById(R.id.page_2);
            // view containing frames, for scroll purpose
            sv = (ScrollView) findViewById(R.id.sv);
            row_1 = (LinearLayout) findViewById(R.id.row_1);
            row_2 = (LinearLayout) findViewById(R.id.row_2);
            row_3 = (LinearLayout) findViewById(R.id.row_3);
            row_4 = (LinearLayout) findViewById(R.id.row_4);
            // frame
            dc = (RelativeLayout) findViewById(R.id.dc);
            iw = (RelativeLayout) findViewById(R.id.iw);
            dw = (RelativeLayout) findViewById(R.id.dw);
            mg = (RelativeLayout) findViewById(R.id.mg);
            ab = (RelativeLayout) findViewById(R.id.ab);
            ip = (RelativeLayout) findViewById(R.id.ip);
            iob = (RelativeLayout) findViewById(R.id.iob);
            ior = (RelativeLayout) findViewById(R.id.ior);
            iobr = (RelativeLayout) findViewById(R.id.iobr);
            ioo = (RelativeLayout) findViewById(R.id.ioo);
            iog = (RelativeLayout) findViewById(R.id.iog);
            iooc = (RelativeLayout) findViewById(R.id.iooc);
            iop = (RelativeLayout) findViewById(R.id.iop);
            ms = (RelativeLayout) findViewById(R.id.ms);
            iopi = (RelativeLayout) findViewById(R.id.iopi);
            iogr = (RelativeLayout) findViewById(R.id.iogr);
            // checked logo
            dc_checked = (LinearLayout) findViewById(R.id.dc_checked);
            iw_checked = (LinearLayout) findViewById(R.id.iw_checked);
            dw_checked = (LinearLayout) findViewById(R.id.dw_checked);
            mg_checked = (LinearLayout) findViewById(R.id.mg_checked);
            ab_checked = (LinearLayout) findViewById(R.id.ab_checked);
            ip_checked = (LinearLayout) findViewById(R.id.ip_checked);
            iob_checked = (LinearLayout) findViewById(R.id.iob_checked);
            ior_checked = (LinearLayout) findViewById(R.id.ior_checked);
            // remove frame
            remove_frame = (RelativeLayout) findViewById(R.id.remove_frame);
            confirm_remove_frame = (RelativeLayout) findViewById(R.id.confirm_remove_frame);
        } else {
            // view containing frames, for scroll purpose
            sv = (ScrollView) findViewById(R.id.sv);
            row_1 = (LinearLayout) findViewById(R.id.row_1);
            row_2 = (LinearLayout) findViewById(R.id.row_2);
            row_3 = (LinearLayout) findViewById(R.id.row_3);
            row_4 = (LinearLayout) findViewById(R.id.row_4);
            row_5 = (LinearLayout) findViewById(R.id.row_5);
            row_6 = (LinearLayout) findViewById(R.id.row_6);
            row_7 = (LinearLayout) findViewById(R.id.row_7);
            row_8 = (LinearLayout) findViewById(R.id.row_8);
            // frame
            dc = (RelativeLayout) findViewById(R.id.dc);
            iw = (RelativeLayout) findViewById(R.id.iw);
            dw = (RelativeLayout) findViewById(R.id.dw);
            mg = (RelativeLayout) findViewById(R.id.mg);
            ab = (RelativeLayout) findViewById(R.id.ab);
            ip = (RelativeLayout) findViewById(R.id.ip);
            iob = (RelativeLayout) findViewById(R.id.iob);
            ior = (RelativeLayout) findViewById(R.id.ior);
            iobr = (RelativeLayout) findViewById(R.id.iobr);
            ioo = (RelativeLayout) findViewById(R.id.ioo);
            iog = (RelativeLayout) findViewById(R.id.iog);
            iooc = (RelativeLayout) findViewById(R.id.iooc);
            iop = (RelativeLayout) findViewById(R.id.iop);
            ms = (RelativeLayout) findViewById(R.id.ms);
            iopi = (RelativeLayout) findViewById(R.id.iopi);
            iogr = (RelativeLayout) findViewById(R.id.iogr);
            // checked logo
            dc_checked = (LinearLayout) findViewById(R.id.dc_checked);
            iw_checked = (LinearLayout) findViewById(R.id.iw_checked);
            dw_checked = (LinearLayout) findViewById(R.id.dw_checked);
            mg_checked = (LinearLayout) findViewById(R.id.mg_checked);
            ab_checked = (LinearLayout) findViewById(R.id.ab_checked);
            ip_checked = (LinearLayout) findViewById(R.id.ip_checked);
            iob_checked = (LinearLayout) findViewById(R.id.iob_checked);
            ior_checked = (LinearLayout) findViewById(R.id.ior_checked);
            iobr_checked = (LinearLayout) findViewById(R.id.iobr_checked);
            ioo_checked = (LinearLayout) findViewById(R.id.ioo_checked);
            iog_checked = (LinearLayout) findViewById(R.id.iog_checked);
            iooc_checked = (LinearLayout) findViewById(R.id.iooc_checked);
            iop_checked = (LinearLayout) findViewById(R.id.iop_checked);
            ms_checked = (LinearLayout) findViewById(R.id.ms_checked);
            iopi_checked = (LinearLayout) findViewById(R.id.iopi_checked);
            iogr_checked = (LinearLayout) findViewById(R.id.iogr_checked);
            // remove frame
            remove_frame = (RelativeLayout) findViewById(R.id.remove_frame);
            // Only the paid layout has a check mark for the remove-frame choice.
            remove_frame_checked = (ImageView) findViewById(R.id.remove_frame_checked);
        }
    }

    /**
     * Scrolls sv so that the row holding the current frame is at its top edge.
     */
    private void scrollToFrame(){
        // scroll to the selected frame
        sv.post(new Runnable() {
            public void run() {
                // Two codes share each row, for example frame 10 matches case 9/10 and scrolls to
                // row_5. The numbering skips 13, so 14 and 15 go to row_7 and 16 and 17 go to
                // row_8. Code 13, or any value outside 1 to 17, leaves the scroll position
                // unchanged.
                switch(frame){
                    case 1:
                    case 2:
                        sv.smoothScrollTo(0, row_1.getTop());
                        break;
                    case 3:
                    case 4:
                        sv.smoothScrollTo(0, row_2.getTop());
                        break;
                    case 5:
                    case 6:
                        sv.smoothScrollTo(0, row_3.getTop());
                        break;
                    case 7:
                    case 8:
                        sv.smoothScrollTo(0, row_4.getTop());
                        break;
                    case 9:
                    case 10:
                        sv.smoothScrollTo(0, row_5.getTop());
                        break;
                    case 11:
                    case 12:
                        sv.smoothScrollTo(0, row_6.getTop());
                        break;
                    case 14:
                    case 15:
                        sv.smoothScrollTo(0, row_7.getTop());
                        break;
                    case 16:
                    case 17:
                        sv.smoothScrollTo(0, row_8.getTop());
                        break;
                }
            }
        });
    }

    /**
     * Hides every check mark of the inflated layout and then shows the one for frame, so at most
     * one mark is visible afterwards. It runs once from onCreate and again after every selecting
     * click.
     */
    private void updateUI(){
        // updating frame checked status
        if (!paidLayout){
            // hide all checked status
            dc_checked.setVisibility(View.GONE);
            iw_checked.setVisibility(View.GONE);
            dw_checked.setVisibility(View.GONE);
            mg_checked.setVisibility(View.GONE);
            ab_checked.setVisibility(View.GONE);
            ip_checked.setVisibility(View.GONE);
            iob_checked.setVisibility(View.GONE);
            ior_checked.setVisibility(View.GONE);
        } else {
            // hide all checked status
            dc_checked.setVisibility(View.GONE);
            iw_checked.setVisibility(View.GONE);
            dw_checked.setVisibility(View.GONE);
            mg_checked.setVisibility(View.GONE);
            ab_checked.setVisibility(View.GONE);
            ip_checked.setVisibility(View.GONE);
            iob_checked.setVisibility(View.GONE);
            ior_checked.setVisibility(View.GONE);
            iobr_checked.setVisibility(View.GONE);
            ioo_checked.setVisibility(View.GONE);
            iog_checked.setVisibility(View.GONE);
            iooc_checked.setVisibility(View.GONE);
            iop_checked.setVisibility(View.GONE);
            ms_checked.setVisibility(View.GONE);
            iopi_checked.setVisibility(View.GONE);
            iogr_checked.setVisibility(View.GONE);
            remove_frame_checked.setVisibility(View.GONE);
        }
        // show checked status for the selected frame for all versions
        switch(frame){
            case 1:
                dc_checked.setVisibility(View.VISIBLE);
                break;
            case 2:
                iw_checked.setVisibility(View.VISIBLE);
                break;
            case 3:
                dw_checked.setVisibility(View.VISIBLE);
                break;
            case 4:
                mg_checked.setVisibility(View.VISIBLE);
                break;
            case 5:
                ab_checked.setVisibility(View.VISIBLE);
                break;
            case 6:
                ip_checked.setVisibility(View.VISIBLE);
                break;
            case 7:
                iob_checked.setVisibility(View.VISIBLE);
                break;
            case 8:
                ior_checked.setVisibility(View.VISIBLE);
                break;
            case 9:
                iobr_checked.setVisibility(View.VISIBLE);
                break;
            case 10:
                ioo_checked.setVisibility(View.VISIBLE);
                break;
            case 11:
                iog_checked.setVisibility(View.VISIBLE);
                break;
            case 12:
                iooc_checked.setVisibility(View.VISIBLE);
                break;
            // Code 13 is the remove-frame choice, numbered between the frame codes 12 and 14.
            case 13:
                remove_frame_checked.setVisibility(View.VISIBLE);
                break;
            case 14:
                iop_checked.setVisibility(View.VISIBLE);
                break;
            case 15:
                ms_checked.setVisibility(View.VISIBLE);
                break;
            case 16:
                iopi_checked.setVisibility(View.VISIBLE);
                break;
            case 17:
                iogr_checked.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Attaches one click handler per tile. A selecting handler writes frame first, then reports
     * it, then redraws the marks, so the listener and updateUI see the same new code.
     */
    private void wiringUI(){

        // Free layout: the tiles for codes 1 to 8 select a frame, and every other tile opens the
        // purchase screen.
        if (!isPaidVersion()) {

            // Each selecting handler calls mOnDialogResult without checking it, so
            // setOnDialogResultListener has to be called before the user can tap a tile.
            dc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 1;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });
            iw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 2;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });
            dw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 3;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });
            mg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 4;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });
            ab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 5;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });
            ip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 6;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });
            iob.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 7;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });
            ior.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 8;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });
            // In the free layout, tiles for codes 9 and up only start the purchase screen and
            // leave frame unchanged, so no check mark moves.
            iobr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buyPremium();
                }
            });
            ioo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buyPremium();
                }
            });
            iog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buyPremium();
                }
            });
            iooc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buyPremium();
                }
            });
            iop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buyPremium();
                }
            });
            ms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buyPremium();
                }
            });
            iopi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buyPremium();
                }
            });
            iogr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buyPremium();
                }
            });
            // Removing the frame takes two steps in the free layout. This handler only swaps
            // page_1 for page_2 and reports nothing to the listener.
            remove_frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    page_2.setVisibility(View.VISIBLE);
                    page_1.setVisibility(View.GONE);
                }
            });
            // The confirm tile also leads to the purchase screen, so in the free layout nothing
            // here ever sends code 13.
            confirm_remove_frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buyPremium();
                }
            });

        } else {

            // Paid layout: every tile selects a frame, and the first eight use the same codes as
            // in the free layout.
            dc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 1;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });
            iw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 2;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });
            dw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 3;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });
            mg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 4;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });
            ab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 5;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });
            ip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 6;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });
            iob.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 7;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });
            ior.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 8;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });
            // Codes 9 to 12 follow on in tile order for the tiles that only lead to purchase in
            // the free layout.
            iobr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 9;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });
            ioo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 10;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });
            iog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 11;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });
            iooc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 12;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });
            // iop starts at 14 rather than 13, because 13 belongs to the remove_frame handler
            // below.
            iop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 14;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });
            ms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 15;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });
            iopi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 16;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });
            iogr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 17;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });
            // Selects code 13 at once, with no confirmation page, and updateUI then shows
            // remove_frame_checked.
            remove_frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frame = 13;
                    mOnDialogResult.DialogResult(frame);
                    updateUI();
                }
            });

        }
    }

    /**
     * Callback through which the caller receives each selected frame code, using the codes
     * described at the frame field. It fires on every selecting click, so it can run several times
     * while the dialog stays open.
     */
    public interface OnDialogResult{
        void DialogResult(int result);
    }
    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void setOnDialogResultListener(OnDialogResult dialogResult){
        mOnDialogResult = dialogResult;
    }
    /**
     * Read by every selecting click handler. It stays null until setOnDialogResultListener runs.
     */
    OnDialogResult mOnDialogResult;
}
