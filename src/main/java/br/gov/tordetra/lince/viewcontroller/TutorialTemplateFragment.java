/*
 * One tutorial page. newInstance packs the page's texts, icon id, flags and origin into the
 * arguments bundle, and onCreateView reads them back to fill the layout and to choose which action
 * button the page uses. Clicks on that button or on the problem button go to the host through
 * TutorialTemplateListener, which onAttach obtains from the attaching context.
 */
package br.gov.tordetra.lince.viewcontroller;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.gov.tordetra.lince.R;

public class TutorialTemplateFragment extends Fragment implements View.OnClickListener {
    private static final String TITLE = "br.gov.tordetra.lince.viewcontroller.TutorialTemplateFragment.title";
    private static final String DESCRIPTION = "br.gov.tordetra.lince.viewcontroller.TutorialTemplateFragment.description";
    private static final String ICON = "br.gov.tordetra.lince.viewcontroller.TutorialTemplateFragment.icon";
    private static final String TRY_AGAIN_TITLE = "br.gov.tordetra.lince.viewcontroller.TutorialTemplateFragment.tryAgainTitle";
    private static final String SHOW_CLOSE = "br.gov.tordetra.lince.viewcontroller.TutorialTemplateFragment.showClose";
    private static final String SHOW_EXTRA = "br.gov.tordetra.lince.viewcontroller.TutorialTemplateFragment.showExtra";
    private static final String TUTORIAL_ORIGIN = "br.gov.tordetra.lince.viewcontroller.TutorialTemplateFragment.tutorialOrigin";

    /**
     * Set in onAttach; it stays null when the host does not implement the interface, and clicks
     * then do nothing.
     */
    public TutorialTemplateListener listener;
    public Button actionButton;
    public boolean showClose = false;
    public String extraText = null;

    /**
     * The host implements this: the ok and try-again buttons call onPrimaryAction, and the problem
     * button calls onProblemAction.
     */
    public interface TutorialTemplateListener {
        void onPrimaryAction();
        void onProblemAction();
    }

    /**
     * Values travel in the arguments bundle rather than in fields, so they survive when the
     * framework recreates the fragment through its no-argument constructor.
     */
    public static TutorialTemplateFragment newInstance(String title, String description, int iconId, String tryAgainTitle, boolean showClose, String extraText, String tutorialOrigin) {
        TutorialTemplateFragment fragment = new TutorialTemplateFragment();
        Bundle args = new Bundle();

        args.putString(TITLE, title);
        args.putString(DESCRIPTION, description);
        args.putInt(ICON, iconId);
        args.putString(TRY_AGAIN_TITLE, tryAgainTitle);
        args.putBoolean(SHOW_CLOSE, showClose);
        args.putString(TUTORIAL_ORIGIN, tutorialOrigin);
        // The extra button text is stored under SHOW_EXTRA; a null or blank value hides the
        // problem button.
        args.putString(SHOW_EXTRA, extraText);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_template, container, false);

        Button btnProblem = view.findViewById(R.id.tutorial_button_problem);
        btnProblem.setOnClickListener(this);

        Bundle arguments = getArguments();
        if(arguments != null) {
            String title = arguments.getString(TITLE);
            String description = arguments.getString(DESCRIPTION);
            // -1 when the key is absent, which leads to the icon being hidden below.
            int iconId = arguments.getInt(ICON, -1);
            String tryAgainTitle = arguments.getString(TRY_AGAIN_TITLE);
            this.showClose = arguments.getBoolean(SHOW_CLOSE, false);
            this.extraText = arguments.getString(SHOW_EXTRA, null);

            // An origin of "FIRST_TUTORIAL", in any letter case, selects the ok button. Any other
            // origin, including a missing one, selects the try-again button. Only the chosen
            // button gets the click listener and the visibility set below.
            int actionButtonId = R.id.tutorial_button_try_again;
            // The "" default keeps equalsIgnoreCase from being called on null.
            String tutorialOrigin = arguments.getString(TUTORIAL_ORIGIN, "");
            if(tutorialOrigin.equalsIgnoreCase("FIRST_TUTORIAL")) {
                actionButtonId = R.id.tutorial_button_ok;
            }

            this.actionButton = view.findViewById(actionButtonId);
            this.actionButton.setOnClickListener(this);

            TextView txtTitle = view.findViewById(R.id.tutorial_title);
            TextView txtDescription = view.findViewById(R.id.tutorial_description);
            ImageView imgIcon = view.findViewById(R.id.tutorial_icon);
            TextView txtTryAgain = view.findViewById(R.id.tutorial_try_again);

            txtTitle.setText(title);
            txtDescription.setText(description);
            txtTryAgain.setText(tryAgainTitle);

            // With -1, the drawable is cleared and the view is removed from the layout instead of
            // showing a stale image.
            if(iconId != -1) {
                imgIcon.setImageResource(iconId);
                imgIcon.setVisibility(View.VISIBLE);
            } else {
                imgIcon.setImageDrawable(null);
                imgIcon.setVisibility(View.GONE);
            }
        }

        // The chosen action button appears only when showClose was passed as true.
        this.actionButton.setVisibility(this.showClose ? View.VISIBLE : View.GONE);

        // Blank text hides the problem button even though its listener is already set.
        if(this.extraText != null && !this.extraText.trim().isEmpty()) {
            btnProblem.setText(this.extraText);
            btnProblem.setVisibility(View.VISIBLE);
        } else {
            btnProblem.setVisibility(View.GONE);
        }

        return view;
    }


    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement the listener for the buttons to have any effect.
        this.listener = context instanceof TutorialTemplateListener ? (TutorialTemplateListener)context : null;
    }

    @Override
    public final void onClick(View v) {
        if(listener != null) {
            int viewId = v.getId();
            // Both ids lead to the primary action, because each page wires only one of the two
            // buttons.
            if(viewId == R.id.tutorial_button_ok || viewId == R.id.tutorial_button_try_again) {
                listener.onPrimaryAction();
            } else if(viewId == R.id.tutorial_button_problem) {
                listener.onProblemAction();
            }
        }
    }
}
