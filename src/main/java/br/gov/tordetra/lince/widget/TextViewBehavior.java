package br.gov.tordetra.lince.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

/**
 * Associa um {@link TextView} a um {@link Snackbar} e realiza a animação de posicionamento deste em referência àquele.
 */
public class TextViewBehavior
		extends CoordinatorLayout.Behavior< TextView > {

	/**
	 * Cria um behavior.
	 *
	 * @param context
	 * 	Contexto para o qual este behavior será criado.
	 * @param attributeSet
	 * 	Qualificadores usados pelo LayoutInflater.
	 */
	public TextViewBehavior( final Context context,
							 final AttributeSet attributeSet ) {
		super( context, attributeSet );
	}

	/** {@inheritDoc} */
	@Override
	public final boolean layoutDependsOn( final CoordinatorLayout parent,
										  final TextView child,
										  final View dependency ) {
		// Only snackbar layouts are treated as dependencies of the text view.
		return dependency instanceof Snackbar.SnackbarLayout;
	}

	/** {@inheritDoc} */
	@Override
	public final boolean onDependentViewChanged( final CoordinatorLayout parent,
							final TextView child,
							final View dependency ) {
		// Raises the text by the visible part of the snackbar. With a height of 120, translation 0
		// gives −120 and translation 120 gives 0. Math.min keeps the value from going downward.
		final float translationY = Math.min( 0.0F, dependency.getTranslationY() - dependency.getHeight() );

		child.setTranslationY( translationY );

		return true;
	}

	/** {@inheritDoc} */
	@Override
	public final void onDependentViewRemoved( final CoordinatorLayout coordinatorLayout,
						 final TextView child,
						 final View dependency ) {
		// Shifts the text up only when its bottom lies below the parent's bottom. Otherwise the
		// translation is reset to 0.
		child.setTranslationY( Math.min( 0, coordinatorLayout.getBottom() - child.getBottom() ) );
	}
}
