package futures;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

/** Futuro que transforma o resultado de um outro futuro. */
public final class TransformingFuture< I, O >
		extends FutureChain< O >
		implements Runnable {

	/** Fila para controle de cancelamento. */
	public final LinkedBlockingQueue< Boolean > queue = new LinkedBlockingQueue<>( 1 );

	/** Liberado ao fim de {@link #run()}. */
	public final CountDownLatch latch = new CountDownLatch( 1 );

	/** Função a ser aplicada. */
	public AsyncFunction< ? super I, ? extends O > function;

	/** ListenableFuture de entrada. */
	public ListenableFuture< ? extends I > input;

	/** Futuro devolvido pela {@link #function}. */
	public volatile ListenableFuture< ? extends O > applyFuture;

	/**
	 * Cria um transformador de saída.
	 *
	 * @param function
	 * 	Função a ser aplicada.
	 * @param input
	 * 	ListenableFuture de entrada.
	 */
	@SuppressWarnings( "PMD.NullAssignment" )
	public TransformingFuture( final AsyncFunction< ? super I, ? extends O > function,
							   final ListenableFuture< ? extends I > input ) {
		this.function = function;
		this.input = Objects.requireNonNull( input );
	}

	/** {@inheritDoc} */
	@Override
	public final boolean cancel( final boolean mayInterruptIfRunning ) {
		final boolean cancel = super.cancel( mayInterruptIfRunning );

		if ( cancel ) {
			boolean interrupted = false;

			// The put is retried across interrupts and the interrupt flag is restored afterwards,
			// so a cancelled run() can always receive the flag.
			try {
				while ( true ) {
					try {
						this.queue.put( mayInterruptIfRunning );
						break;
					} catch ( final InterruptedException e ) {
						interrupted = true;
					}
				}
			} finally {
				if ( interrupted ) {
					Thread.currentThread().interrupt();
				}
			}

			// Propaga o cancelamento para os futuros subjacentes
			final Future< ? > input = this.input;
			if ( input != null ) {
				input.cancel( mayInterruptIfRunning );
			}

			final Future< ? > applyFuture = this.applyFuture;
			if ( applyFuture != null ) {
				applyFuture.cancel( mayInterruptIfRunning );
			}
		}

		return cancel;
	}

	/**
	 * {@linkplain Thread#isInterrupted() Uninterruptibly} take from a queue.
	 *
	 * @param <E>
	 * 	The type of queue element.
	 * @return The element which is taken.
	 */
	public final < E > E takeUninterruptibly( final BlockingQueue< E > queue ) {
		boolean interrupted = false;

		try {
			while ( true ) {
				try {
					return queue.take();
				} catch ( final InterruptedException e ) {
					interrupted = true;
				}
			}
		} finally {
			if ( interrupted ) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public final O get() throws InterruptedException, ExecutionException {
		// The order matters: the input first, then run() finishing, then the function's future,
		// then this future's own result.
		if ( !this.isDone() ) {
			final Future< ? > input = this.input;
			if ( input != null ) {
				input.get();
			}
			this.latch.await();
			final Future< ? > applyFuture = this.applyFuture;
			if ( applyFuture != null ) {
				applyFuture.get();
			}
		}

		return super.get();
	}


	/** {@inheritDoc} */
	@Override
	public final O get( final long timeout,
						final TimeUnit unit ) throws InterruptedException, ExecutionException, TimeoutException {
		long waitTimeout = timeout;
		TimeUnit waitTimeUnit = unit;
		if ( !this.isDone() ) {
			// Converted to nanoseconds so that the elapsed time can be subtracted in one unit. For
			// example, 2 s becomes 2,000,000,000 ns, and after 0.5 s spent on the input,
			// 1,500,000,000 ns remain.
			if ( unit != TimeUnit.NANOSECONDS ) {
				waitTimeout = TimeUnit.NANOSECONDS.convert( waitTimeout, waitTimeUnit );
				waitTimeUnit = TimeUnit.NANOSECONDS;
			}
			final Future< ? > input = this.input;
			if ( input != null ) {
				final long start = System.nanoTime();
				input.get( waitTimeout, waitTimeUnit );
				// Math.max stops a negative elapsed time from adding to the remaining budget.
				waitTimeout -= Math.max( 0L, System.nanoTime() - start );
			}

			final long start = System.nanoTime();
			if ( !this.latch.await( waitTimeout, waitTimeUnit ) ) {
				throw new TimeoutException();
			}
			waitTimeout -= Math.max( 0L, System.nanoTime() - start );

			final Future< ? > applyFuture = this.applyFuture;
			if ( applyFuture != null ) {
				applyFuture.get( waitTimeout, waitTimeUnit );
			}
		}

		// Aguarda apenas o tempo que resta
		return super.get( waitTimeout, waitTimeUnit );
	}

	/** {@inheritDoc} */
	@Override
	public final void run() {
		try {
			final I result;

			try {
				result = Futures.getUninterruptibly( this.input );
			} catch ( final CancellationException e ) {
				// A entrada foi cancelada, então este futuro também é cancelado
				this.cancel( false );
				return;
			} catch ( final ExecutionException e ) {
				// Propaga a falha da entrada para este futuro
				this.setException( e.getCause() );
				return;
			}

			final ListenableFuture< ? extends O > output = this.function.apply( result );

			this.applyFuture = output;

			// Se este futuro foi cancelado enquanto a função era aplicada, cancela também o futuro da função
			if ( this.isCancelled() ) {
				// cancel() sets the cancelled state before putting the flag. This take may
				// therefore wait briefly for that put, and then passes the same interruption
				// choice to the function's future.
				output.cancel( this.takeUninterruptibly( this.queue ) );
				this.applyFuture = null;
				return;
			}

			// Transfere o resultado do futuro da função para este futuro quando ele terminar
			output.addListener( new Runnable() {

				/** {@inheritDoc} */
				@Override
				public void run() {
					try {
						final O result;

						try {
							result = Futures.getUninterruptibly( output );
						} catch ( final CancellationException e ) {
							// Cancela o meu futuro
							TransformingFuture.this.cancel( false );
							return;
						} catch ( final ExecutionException e ) {
							// Propaga a exceção neste futuro
							TransformingFuture.this.setException( e.getCause() );
							return;
						}

						final CallbackToFutureAdapter.Completer< O > resultSetter = TransformingFuture.this.resultSetter;
						if ( resultSetter != null ) {
							resultSetter.set( result );
						}
					} finally {
						// libera o futuro da função, pois não será mais usado
						TransformingFuture.this.applyFuture = null;
					}
				}
			}, a0.j_2.e() );
		} catch ( final UndeclaredThrowableException e ) {
			// Exceção embrulhada lançada por AsyncFunction#apply
			this.setException( e.getCause() );
		} catch ( final Exception | Error t ) {
			// Exceções lançadas por AsyncFunction#apply
			this.setException( t );
		} finally {
			// libera a função e a entrada, pois não serão mais necessárias
			this.function = null;
			this.input = null;
			// Released even on failure or cancellation, so get() never waits on a run() that has
			// already ended.
			this.latch.countDown();
		}
	}
}
