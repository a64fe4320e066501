/*
 * Draws a pulsing aiming overlay: a thin crosshair across the whole canvas, a thicker cross
 * spanning the scan rectangle, and, when set, a closed outline through four corner points.
 * onSizeChanged stores the view bounds in frameRect, and setFrameArea turns percentages of those
 * bounds into the pixel scanRect, so it gives useful results only after a size is known. Each
 * onDraw takes the next alpha from alphaTable and schedules another draw 80 ms later. The fields
 * are public and mutable, and onDraw reads them as they are on each frame.
 */
package br.gov.tordetra.lince.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import br.gov.tordetra.lince.R;

/** View customizada que desenha a mira animada do leitor de códigos de barra. */
public final class LinceManateeViewfinderView
		extends View {

	/** Valores de alfa usados, em sequência, na animação de pulsação. */
	public static final int[] alphaTable = { 0, 64, 128, 192, 255, 192, 128, 64 };


	/**
	 * View bounds in pixels with origin 0,0; used for frameWidth and frameHeight and for the
	 * centre of the scan cross.
	 */
	public final Rect frameRect = new Rect( 0, 0, 0, 0 );

	/**
	 * Cached by setFrameArea from frameRect; a later size change does not refresh it.
	 */
	public float frameWidth;
	public float frameHeight;

	/**
	 * Pixel area whose edges are the endpoints of the thick scan cross.
	 */
	public final Rect scanRect = new Rect( 0, 0, 0, 0 );

	/** Pincel usado para desenhar a mira. */
	public final Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );

	/** Array com coordenadas para as linhas. */
	public final float[] lineCoords = new float[8];

	/** Largura das linhas da área de leitura. */
	public float cornerStrokeWidth;

	/** Largura das linhas centrais da tela. */
	public float lineStrokeWidth;

	/** Path para desenhar os cantos. */
	public final Path cornerPath = new Path();

	/** Pontos que definem os cantos. */
	public final PointF[] cornerPoints = new PointF[] { new PointF( 0, 0 ), new PointF( 0, 0 ), new PointF( 0, 0 ), new PointF( 0, 0 ) };

	/** Indice para a animação de pulsação. */
	public int alphaIndex;



	public LinceManateeViewfinderView( final Context context,
									   final AttributeSet attributeSet ) {
		super( context, attributeSet );

		final ViewGroup.LayoutParams layoutParams = this.getLayoutParams();

		// Without layout params both rects stay empty; onSizeChanged later overwrites frameRect.
		if ( layoutParams != null ) {
			this.frameRect.set( 0, 0, layoutParams.width, layoutParams.height );
			this.scanRect.set( 0, 0, layoutParams.width, layoutParams.height );
		}

		final DisplayMetrics metrics = this.getResources().getDisplayMetrics();

		// Converts dp to pixels: at density 2.0, 3 dp gives a 6 px corner stroke and 1 dp gives a
		// 2 px line stroke.
		this.cornerStrokeWidth = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 3, metrics );
		this.lineStrokeWidth = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 1, metrics );
	}

	/** {@inheritDoc} */
	@Override
	public final void onSizeChanged( final int w,
									 final int h,
									 final int oldw,
									 final int oldh ) {
		// scanRect is not recomputed here, so setFrameArea must run again after a resize to keep
		// it in proportion.
		this.frameRect.set( 0, 0, w, h );

		super.onSizeChanged( w, h, oldw, oldh );
	}

	/**
	 * Define a área do quadro de escaneamento
	 *
	 * @param area
	 * 	Retângulo onde os pontos iniciais são a porcentagem do painel que começa o quadro e os pontos finais são a posição do tamanho do quadro.
	 */
	public final void setFrameArea( @NonNull final Rect area ) {
		// Worked example: with frameRect 1000×800 and area (10, 20, 80, 60), scanRect becomes left
		// 100, right 900, top 160 and bottom 640.
		this.frameWidth = this.frameRect.right - this.frameRect.left;
		this.frameHeight = this.frameRect.bottom - this.frameRect.top;

		switch ( 1 ) {

			case 0: {
				this.scanRect.left = ( int ) ( this.frameWidth * area.top / 100 );
				this.scanRect.right = ( int ) ( this.frameWidth * ( area.top + area.bottom ) / 100 );
				this.scanRect.top = ( int ) ( this.frameHeight * area.left / 100 );
				this.scanRect.bottom = ( int ) ( this.frameHeight * ( area.left + area.right ) / 100 );
			}
				break;

			case 1: {
				// area.right and area.bottom are a width and a height in percent, added to the
				// start percentages; the int cast truncates fractional pixels.
				this.scanRect.left = ( int ) ( this.frameWidth * area.left / 100 );
				this.scanRect.right = ( int ) ( this.frameWidth * ( area.left + area.right ) / 100 );
				this.scanRect.top = ( int ) ( this.frameHeight * area.top / 100 );
				this.scanRect.bottom = ( int ) ( this.frameHeight * ( area.top + area.bottom ) / 100 );
			}
				break;
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void onDraw( final Canvas canvas ) {
		final int width = canvas.getWidth();
		final int height = canvas.getHeight();

		// The colour is resolved on each frame against the current theme.
		final int color = ResourcesCompat.getColor( this.getResources(), R.color.primary, this.getContext().getTheme() );

		// The paint is a shared field, so its stroke width and style are saved here and restored
		// at the end of the frame.
		final float previousStrokeWidth = this.paint.getStrokeWidth();
		final Paint.Style previousStyle = this.paint.getStyle();

		this.paint.setColor( color );
		this.paint.setAlpha( LinceManateeViewfinderView.alphaTable[ this.alphaIndex ] );

		// The index advances after use and wraps from 7 back to 0, giving an eight-step pulse of
		// about 640 ms at 80 ms per frame.
		this.alphaIndex = ( this.alphaIndex + 1 ) % LinceManateeViewfinderView.alphaTable.length;

		// This centre comes from frameRect, while the thin crosshair uses the canvas centre; the
		// two differ when their sizes differ.
		final int middleHorizontal = this.frameRect.left + ( this.frameRect.right - this.frameRect.left ) / 2;
		final int middleVertical = this.frameRect.top + ( this.frameRect.bottom - this.frameRect.top ) / 2;

		final int middleWidth = width / 2;
		final int middleHeight = height / 2;

		this.paint.setStrokeWidth( this.lineStrokeWidth );

		// Two segments: a horizontal line at half the height and a vertical line at half the
		// width.
		this.lineCoords[ 0 ] = 0;
		this.lineCoords[ 1 ] = middleHeight;
		this.lineCoords[ 2 ] = width;
		this.lineCoords[ 3 ] = middleHeight;
		this.lineCoords[ 4 ] = middleWidth;
		this.lineCoords[ 5 ] = 0;
		this.lineCoords[ 6 ] = middleWidth;
		this.lineCoords[ 7 ] = height;
		canvas.drawLines( this.lineCoords, this.paint );

		this.paint.setStrokeWidth( this.cornerStrokeWidth );

		// The thick cross spans scanRect but is placed at the centre of frameRect.
		this.lineCoords[ 0 ] = this.scanRect.left;
		this.lineCoords[ 1 ] = middleVertical;
		this.lineCoords[ 2 ] = this.scanRect.right;
		this.lineCoords[ 3 ] = middleVertical;
		this.lineCoords[ 4 ] = middleHorizontal;
		this.lineCoords[ 5 ] = this.scanRect.top;
		this.lineCoords[ 6 ] = middleHorizontal;
		this.lineCoords[ 7 ] = this.scanRect.bottom;
		canvas.drawLines( this.lineCoords, this.paint );

		// Four points at (0,0) mean that no outline has been set; any non-zero coordinate enables
		// drawing.
		boolean allClear = true;

		for ( final PointF pointF : this.cornerPoints ) {
			if ( pointF.x != 0 || pointF.y != 0 ) {
				allClear = false;
				break;
			}
		}

		if ( !allClear ) {
			this.cornerPath.reset();

			// Uses the already advanced index, so the outline runs one step ahead: with index 3
			// the lines get 192 and the outline gets 255.
			this.paint.setAlpha( LinceManateeViewfinderView.alphaTable[ this.alphaIndex ] );
			this.paint.setStrokeWidth( this.cornerStrokeWidth );
			this.paint.setStyle( Paint.Style.STROKE );

			this.cornerPath.moveTo( this.cornerPoints[ 0 ].x, this.cornerPoints[ 0 ].y );
			this.cornerPath.lineTo( this.cornerPoints[ 1 ].x, this.cornerPoints[ 1 ].y );
			this.cornerPath.lineTo( this.cornerPoints[ 2 ].x, this.cornerPoints[ 2 ].y );
			this.cornerPath.lineTo( this.cornerPoints[ 3 ].x, this.cornerPoints[ 3 ].y );
			// Returning to the first point and then closing draws all four edges.
			this.cornerPath.lineTo( this.cornerPoints[ 0 ].x, this.cornerPoints[ 0 ].y );
			this.cornerPath.close();

			canvas.drawPath( this.cornerPath, this.paint );
		}

		this.paint.setStrokeWidth( previousStrokeWidth );
		this.paint.setStyle( previousStyle );

		// Agenda o próximo quadro da animação
		this.postInvalidateDelayed( 80L );
	}
}
