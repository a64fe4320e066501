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

import com.google.zxing.ResultPoint;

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
		// Both point lists start with capacity 20, matching the cap of addPossibleResultPoint.
		this.possibleResultPoints = new ArrayList<>( ViewfinderView.MAX_RESULT_POINTS );
		this.lastPossibleResultPoints = new ArrayList<>( ViewfinderView.MAX_RESULT_POINTS );
	}

	/** {@inheritDoc} */
	@Override
	public final void onDraw( final Canvas canvas ) {
    	// Called first so the stroke widths are recomputed before anything is drawn.
    	this.refreshSizes();

        final Rect frame = this.framingRect;

        // Nothing is drawn and no further frame is scheduled until both rectangles are available.
        if ( frame == null || this.previewFramingRect == null) {
            return;
        }

		final int width = canvas.getWidth();
		final int height = canvas.getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        final int exteriorColor = this.resultBitmap != null ? this.resultColor : maskColor;
        this.paint.setColor( exteriorColor );

        if ( Color.alpha( exteriorColor ) != 0 ) {
			canvas.drawRect(0, 0, width, frame.top, this.paint);
			// The +1 on the right and bottom edges treats frame as inclusive there, so the four
			// bands meet the frame without covering its last row and column.
			canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, this.paint);
			canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, this.paint);
			canvas.drawRect(0, frame.bottom + 1, width, height, this.paint);
		}

		if ( this.resultBitmap != null ) {
			// Draw the result bitmap over the scanning rectangle
			this.paint.setAlpha( ViewfinderView.CURRENT_POINT_OPACITY );

			canvas.drawBitmap( this.resultBitmap, null, frame, this.paint );
		} else {
			final int middleHorizontal = frame.left + ( frame.right - frame.left ) / 2;
			final int middleVertical = frame.top + ( frame.bottom - frame.top ) / 2;

			// One fifth of the frame width. The inner cross arms start two such lengths in from
			// each edge. With a width of 500 the horizontal arm runs from left+200 to right−200.
			// The vertical arm uses this same width-based length.
			final int cornerLength = ( frame.right - frame.left ) / 5;

			final int middleWidth = width / 2;
			final int middleHeight = height / 2;

			final float previousStrokeWidth = this.paint.getStrokeWidth();

			this.paint.setColor( this.laserColor );
			this.paint.setAlpha( ViewfinderView.SCANNER_ALPHA[ this.scannerAlpha ] );

			// The modulus keeps scannerAlpha in 0..7 for the next frame.
			this.scannerAlpha = ( this.scannerAlpha + 1 ) % 8;

			this.paint.setStrokeWidth( this.lineStrokeWidth );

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

			this.lineCoords[ 0 ] = frame.left + cornerLength * 2;
			this.lineCoords[ 1 ] = middleVertical;
			this.lineCoords[ 2 ] = frame.right - cornerLength * 2;
			this.lineCoords[ 3 ] = middleVertical;
			this.lineCoords[ 4 ] = middleHorizontal;
			this.lineCoords[ 5 ] = frame.top + cornerLength * 2;
			this.lineCoords[ 6 ] = middleHorizontal;
			this.lineCoords[ 7 ] = frame.bottom - cornerLength * 2;

			canvas.drawLines( this.lineCoords, this.paint );

			this.paint.setStrokeWidth( previousStrokeWidth );

			// Converts point coordinates into frame coordinates. A frame 600 wide over a preview rect
			// 1200 wide gives 0.5, so point x = 400 is drawn at frame.left + 200.
			final float scaleX = frame.width() / ( float ) this.previewFramingRect.width();
			final float scaleY = frame.height() / ( float ) this.previewFramingRect.height();

			// Points from the previous frame are drawn smaller (radius 3) and fainter (alpha 80),
			// then discarded.
			if ( !this.lastPossibleResultPoints.isEmpty() ) {
				this.paint.setAlpha( 80 );
				this.paint.setColor( this.resultPointColor );

				for ( final ResultPoint point : this.lastPossibleResultPoints ) {
					canvas.drawCircle( frame.left + ( int ) ( point.getX() * scaleX ), frame.top + ( int ) ( point.getY() * scaleY ), 3.0F, this.paint );
				}
				this.lastPossibleResultPoints.clear();
			}

			// Current points are drawn large. The lists are then swapped, so these become the
			// previous points for the next frame and possibleResultPoints is emptied for new input.
			if ( !this.possibleResultPoints.isEmpty() ) {
				this.paint.setAlpha( ViewfinderView.CURRENT_POINT_OPACITY );
				this.paint.setColor( this.resultPointColor );

				for ( final ResultPoint point : this.possibleResultPoints ) {
					canvas.drawCircle( frame.left + ( int ) ( point.getX() * scaleX ), frame.top + ( int ) ( point.getY() * scaleY ), ViewfinderView.POINT_SIZE, this.paint );
				}

				final List< ResultPoint > temp = this.possibleResultPoints;
				this.possibleResultPoints = this.lastPossibleResultPoints;
				this.lastPossibleResultPoints = temp;
				this.possibleResultPoints.clear();
			}

			// Force a redraw
			this.postInvalidateDelayed( ViewfinderView.ANIMATION_DELAY );
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void addPossibleResultPoint( final ResultPoint point ) {
		// Points beyond 20 per frame are dropped until the next draw clears the list.
		if ( this.possibleResultPoints.size() < ViewfinderView.MAX_RESULT_POINTS ) {
			this.possibleResultPoints.add( point );
		}
	}

	@Override
	public final void refreshSizes() {
		super.refreshSizes();

		final DisplayMetrics metrics = this.getResources().getDisplayMetrics();

		// Recomputed on every call, so a change in display density takes effect on the next draw.
		this.cornerStrokeWidth = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 3, metrics );
		this.lineStrokeWidth = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 1, metrics );
	}
}
