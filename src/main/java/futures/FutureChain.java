package futures;

import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Wraps a {@link ListenableFuture} instance, delegating all method calls to the
 * delegate. Base class to permit convenient chaining (e.g. create a
 * {@link TransformingFuture} instance to chain.
 *
 * @param <V>
 * 	The result type returned by this future's {@code get} method.
 */
@SuppressWarnings( "rawtypes" )
public class FutureChain< V > implements ListenableFuture< V > {

	/** Completer of the delegate; only set when this instance was created without a delegate. */
	public CallbackToFutureAdapter.Completer< V > resultSetter;

	/** The delegate Future to which all calls are forwarded. */
	public final ListenableFuture< V > delegate;

	/**
	 * Constructs a chained Future
	 *
	 * @param delegate
	 * 	The underlying Future to which Future method calls are delegated.
	 */
	public FutureChain( final ListenableFuture< V > delegate ) {
		this.delegate = Objects.requireNonNull( delegate );
	}

	public FutureChain() {
		this.delegate = CallbackToFutureAdapter.getFuture( new CallbackToFutureAdapter.Resolver< V >() {

			@Override
			public Object attachCompleter( final CallbackToFutureAdapter.Completer< V > setter ) {
				j4.b_2.q( FutureChain.this.resultSetter == null, "The result can only set once!" );

				FutureChain.this.resultSetter = setter;

				// The adapter uses this returned string only as a label in its description of the
				// future.
				return "FutureChain[" + FutureChain.this + "]";
			}
		} );
	}

	public static< V > FutureChain< V > wrap( final ListenableFuture< V > input ) {
		// An existing chain is returned as is, which avoids stacking wrappers.
		return ( input instanceof FutureChain ) ? ( FutureChain< V > ) input : new FutureChain<>( input );
	}

	final boolean setException( final Throwable throwable ) {
		return this.resultSetter != null && this.resultSetter.setException( throwable );
	}

	/**
	 * Chains an asynchronous transformation of this future's result.
	 */
	public final < T > FutureChain< T > transform( final AsyncFunction< ? super V, T > function,
												   final Executor executor ) {
		// The new future listens on this one and runs on the given executor once this future
		// completes. Cancelling it also cancels this future.
		final FutureChain< T > result = new TransformingFuture<>( function, this );
		this.addListener( ( ( TransformingFuture< ?, T > ) result ), executor );

		return result;
	}

	/** {@inheritDoc} */
	@Override
	public boolean cancel( final boolean mayInterruptIfRunning ) {
		return this.delegate.cancel( mayInterruptIfRunning );
	}

	/** {@inheritDoc} */
	@Override
	public final void addListener( final Runnable listener,
								   final Executor executor ) {
		this.delegate.addListener( listener, executor );
	}

	/** {@inheritDoc} */
	@Override
	public V get() throws InterruptedException, ExecutionException {
		return this.delegate.get();
	}

	/** {@inheritDoc} */
	@Override
	public V get( final long timeout,
				  final TimeUnit unit ) throws InterruptedException, ExecutionException, TimeoutException {
		return this.delegate.get( timeout, unit );
	}

	/** {@inheritDoc} */
	@Override
	public final boolean isCancelled() {
		return this.delegate.isCancelled();
	}

	/** {@inheritDoc} */
	@Override
	public final boolean isDone() {
		return this.delegate.isDone();
	}
}
