package br.gov.tordetra.lince.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.journeyapps.barcodescanner.ViewfinderView;

import java.util.ArrayList;
import java.util.List;

import q7.n_2;

/**
 * Redraws the viewfinder as a darkened exterior, a pulsing double cross and fading points. It does
 * this instead of the parent's drawing.
 */
public class LinceViewfinderView extends ViewfinderView {

	/** Array com coordenadas para as linhas. */
	public final float lineCoords[] = new float[8];

	/** Largura das linhas centrais da tela. */
	public float lineStrokeWidth = 0;

	/** Largura das linhas da área de leitura. */
	public float cornerStrokeWidth;

	public LinceViewfinderView(final Context context, final AttributeSet attributeSet ) {
		super(context, attributeSet);
		// Both point lists start with capacity 20, matching the cap enforced in a(n_2).
		this.h = new ArrayList<>( 20 );
		this.j = new ArrayList<>( 20 );
	}

	/** {@inheritDoc} */
	@Override
	public final void onDraw( final Canvas canvas ) {
    	// Called first so the stroke widths are recomputed before anything is drawn.
    	this.b();

        final Rect frame = this.l;

        // Nothing is drawn and no further frame is scheduled until both rectangles are available.
        if ( frame == null || this.m == null) {
            return;
        }

		final int width = canvas.getWidth();
		final int height = canvas.getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        final int exteriorColor = this.b != null ? this.d : c;
        this.a.setColor( exteriorColor );

        if ( Color.alpha( exteriorColor ) != 0 ) {
			canvas.drawRect(0, 0, width, frame.top, this.a);
			// The +1 on the right and bottom edges treats frame as inclusive there, so the four
			// bands meet the frame without covering its last row and column.
			canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, this.a);
			canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, this.a);
			canvas.drawRect(0, frame.bottom + 1, width, height, this.a);
		}

		if ( this.b != null ) {
			// Draw the result bitmap over the scanning rectangle
			this.a.setAlpha( 160 );

			canvas.drawBitmap( this.b, null, frame, this.a );
		} else {
			final int middleHorizontal = frame.left + ( frame.right - frame.left ) / 2;
			final int middleVertical = frame.top + ( frame.bottom - frame.top ) / 2;

			// One fifth of the frame width. The inner cross arms start two such lengths in from
			// each edge. With a width of 500 the horizontal arm runs from left+200 to right−200.
			// The vertical arm uses this same width-based length.
			final int cornerLength = ( frame.right - frame.left ) / 5;

			final int middleWidth = width / 2;
			final int middleHeight = height / 2;

			final float previousStrokeWidth = this.a.getStrokeWidth();

			this.a.setColor( this.e );
			this.a.setAlpha( ViewfinderView.n[ this.g ] );

			// The modulus keeps g in 0..7 for the next frame.
			this.g = ( this.g + 1 ) % 8;

			this.a.setStrokeWidth( this.lineStrokeWidth );

			this.lineCoords[ 0 ] = 0;
			this.lineCoords[ 1 ] = middleHeight;
			this.lineCoords[ 2 ] = width;
			this.lineCoords[ 3 ] = middleHeight;
			this.lineCoords[ 4 ] = middleWidth;
			this.lineCoords[ 5 ] = 0;
			this.lineCoords[ 6 ] = middleWidth;
			this.lineCoords[ 7 ] = height;

			canvas.drawLines( this.lineCoords, this.a );

			this.a.setStrokeWidth( this.cornerStrokeWidth );

			this.lineCoords[ 0 ] = frame.left + cornerLength * 2;
			this.lineCoords[ 1 ] = middleVertical;
			this.lineCoords[ 2 ] = frame.right - cornerLength * 2;
			this.lineCoords[ 3 ] = middleVertical;
			this.lineCoords[ 4 ] = middleHorizontal;
			this.lineCoords[ 5 ] = frame.top + cornerLength * 2;
			this.lineCoords[ 6 ] = middleHorizontal;
			this.lineCoords[ 7 ] = frame.bottom - cornerLength * 2;

			canvas.drawLines( this.lineCoords, this.a );

			this.a.setStrokeWidth( previousStrokeWidth );

			// Converts point coordinates into frame coordinates. A frame 600 wide over an m 1200
			// wide gives 0.5, so point.a = 400 is drawn at frame.left + 200.
			final float scaleX = frame.width() / ( float ) this.m.width();
			final float scaleY = frame.height() / ( float ) this.m.height();

			// Points from the previous frame are drawn smaller (radius 3) and fainter (alpha 80),
			// then discarded.
			if ( !this.j.isEmpty() ) {
				this.a.setAlpha( 80 );
				this.a.setColor( this.f );

				for ( final n_2 point : this.j ) {
					canvas.drawCircle( frame.left + ( int ) ( point.a * scaleX ), frame.top + ( int ) ( point.b * scaleY ), 3.0F, this.a );
				}
				this.j.clear();
			}

			// Current points are drawn large. The lists are then swapped, so these become the
			// previous points for the next frame and h is emptied for new input.
			if ( !this.h.isEmpty() ) {
				this.a.setAlpha( 160 );
				this.a.setColor( this.f );

				for ( final n_2 point : this.h ) {
					canvas.drawCircle( frame.left + ( int ) ( point.a * scaleX ), frame.top + ( int ) ( point.b * scaleY ), 6.0F, this.a );
				}

				final List< n_2 > temp = this.h;
				this.h = this.j;
				this.j = temp;
				this.h.clear();
			}

			// Force a redraw
			this.postInvalidateDelayed( 80L );
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void a( final n_2 point ) {
		// Points beyond 20 per frame are dropped until the next draw clears the list.
		if ( this.h.size() < 20 ) {
			this.h.add( point );
		}
	}

	@Override
	public final void b() {
		super.b();

		final DisplayMetrics metrics = this.getResources().getDisplayMetrics();

		// Recomputed on every call, so a change in display density takes effect on the next draw.
		this.cornerStrokeWidth = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 3, metrics );
		this.lineStrokeWidth = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 1, metrics );
	}
}
