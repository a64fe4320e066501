package futures;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

import util.ActionWrapper;

/** Conveniências para fazer coisas interessantes com objetos {@link Future}. */
@SuppressWarnings( { "unchecked", "rawtypes" } )
public final class Futures {

	/** Retorna o valor passado. */
	public static final o.a_2< Object, Object > IDENTITY_FUNCTION = new o.a_2< Object, Object >() {

		/** {@inheritDoc} */
		@Override
		public Object b_4( final Object from ) {
			return from;
		}
	};

	/**
	 * Registra uma callback a ser executada quando o futuro termina.
	 *
	 * @param future
	 * 	{@link ListenableFuture Futuro em espera}.
	 * @param callback
	 * 	{@link FutureCallback Callback}.
	 * @param executor
	 * 	{@link Executor} em espera da tarefa.
	 */
	public static< V > void addCallback( final ListenableFuture< V > future,
										 final FutureCallback< ? super V > callback,
										 final Executor executor ) {
		// Checked here so that a null callback fails at registration instead of later on the
		// executor.
		Objects.requireNonNull( callback );
		future.addListener( new FutureCallbackRunner< V >( future, callback ), executor );
	}

	/** Devolve um futuro que acompanha o futuro dado. */
	public static< V > ListenableFuture< V > nonCancellable( final ListenableFuture< V > future ) {
		Objects.requireNonNull( future );

		// Um futuro já concluído é devolvido como está
		if ( future.isDone() ) {
			return future;
		}

		return CallbackToFutureAdapter.getFuture( new ActionWrapper( future, 4 ) );
	}

	public static void propagateTo( final boolean cancelSource,
									final ListenableFuture future,
									final CallbackToFutureAdapter.Completer resultSetter,
									final Executor executor ) {
		Objects.requireNonNull( future );
		Objects.requireNonNull( resultSetter );
		Objects.requireNonNull( executor );

		// Copies the future's value or failure into resultSetter.
		Futures.addCallback( future, new CallbackAdapter( resultSetter ), executor );

		// Propaga cancelamento
		if ( cancelSource ) {
			// Cancelling resultSetter's future cancels the source with interruption, because
			// CancelTask always passes true.
			resultSetter.addCancellationListener( new CancelTask( future ), a0.j_2.e() );
		}
	}

	/** Aplica o {@code function} dado ao resultado do futuro de entrada, devolvendo um futuro do valor convertido. */
	public static < I, O > ListenableFuture< O > transformAsync( final ListenableFuture< I > input,
																 final o.a_2< ? super I, ? extends O > function,
																 final Executor executor ) {
		//noinspection Convert2Diamond
		final AsyncFunction< I, O > innerFunction = new AsyncFunction< I, O >() {

			@Override
			public ListenableFuture< O > apply( final I result ) {
				// The synchronous result is wrapped in an already completed future, so the chain
				// completes without extra waiting.
				return immediateFuture( function.b_4( result ) );
			}
		};
		final TransformingFuture< I, O > result = new TransformingFuture<>( innerFunction, input );
		input.addListener( (TransformingFuture< I, O >) result, executor );

		return result;
	}

	/**
	 * Cria um futuro que reúne em uma lista os resultados dos futuros dados.
	 *
	 * @param futures
	 * 	{@link Future}.
	 * @param < V >
	 * 	tipo do {@link Future}.
	 *
	 * @return o {@link ListenableFuture}.
	 */
	public static < V > ListenableFuture< List< V > > allAsList( final Collection< ? extends ListenableFuture< ? extends V > > futures ) {
		// The collection is copied, so later changes to the caller's collection do not affect the
		// result.
		return new ListFuture< V >( new ArrayList< >( futures ), true, a0.j_2.e() );
	}

	/**
	 * Obtém o valor de um futuro que já deve estar concluído.
	 *
	 * @param future
	 * 	{@link Future}.
	 * @param < V >
	 * 	{@link Future}.
	 *
	 * @return o valor do {@link Future}.
	 *
	 * @throws ExecutionException
	 * 	Se há uma exceção no {@link Future} especificado.
	 */
	public static < V > V getDone( final Future< V > future ) throws ExecutionException {
		// Precondition: the future must be done, so the get below cannot block.
		j4.b_2.q( future.isDone(), "Future was expected to be done, " + future );
		return getUninterruptibly( future );
	}

	/**
	 * Obtém o valor do futuro ignorando interrupções.
	 *
	 * @param future
	 * 	{@link Future}.
	 * @param < V >
	 * 	{@link Future}.
	 *
	 * @return o valor do {@link Future}.
	 *
	 * @throws ExecutionException
	 * 	Se há uma exceção no {@link Future}.
	 */
	public static < V > V getUninterruptibly( final Future< V > future ) throws ExecutionException {
		boolean interrupted = false;

		try {
			// Interrupts are swallowed while waiting and re-asserted once the value or failure has
			// been obtained.
			while ( true ) {
				try {
					return future.get();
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

	/**
	 * Envolve valor entrante em um {@link ListenableFuture já realizado}.
	 *
	 * @param value
	 * 	Valor entrante.
	 * @param < V >
	 * 	Tipo de valor entrante.
	 *
	 * @return o {@link ListenableFuture}.
	 */
	public static< V > ListenableFuture< V > immediateFuture( final V value ) {
		// Every null value shares the same completed instance.
		if ( value == null ) {
			return ( ListenableFuture< V > ) ImmediateFuture.SuccessfulFuture.NULL;
		}

		return new ImmediateFuture.SuccessfulFuture<>( value );
	}

	/** Cria um futuro que reúne em uma lista os resultados dos futuros dados. */
	public static< V > ListenableFuture< List< V > > successfulAsList( final Collection< ? extends ListenableFuture< ? extends V > > futures ) {
		return new ListFuture< V >( new ArrayList< ListenableFuture< ? extends V > >( futures ), false, a0.j_2.e() );
	}

	/** {@link FutureCallback Callback} para um futuro. */
	public static final class FutureCallbackRunner< V > implements Runnable {

		/** {@link FutureCallback Callback}. */
		public final FutureCallback< ? super V > callback;

		/** {@link Future}. */
		public final Future< V > future;

		/**
		 * Instancia um novo executor para a callback do futuro.
		 *
		 * @param future
		 * 	Futuro cujo resultado é entregue à callback.
		 * @param callback
		 * 	Callback a ser chamada com o valor ou com a falha do futuro.
		 */
		public FutureCallbackRunner( final Future< V > future,
									 final FutureCallback< ? super V > callback ) {
			this.future = future;
			this.callback = callback;
		}

		/** {@inheritDoc} */
		@Override
		public final void run() {
			final V value;
			try {
				value = Futures.getDone( this.future );
			} catch ( final ExecutionException e ) {
				// The wrapper is removed, so the callback receives the original failure.
				this.callback.onFailure( e.getCause() );
				return;
			} catch ( final RuntimeException | Error e ) {
				this.callback.onFailure( e );
				return;
			}
			this.callback.onSuccess( value );
		}


		/** {@inheritDoc} */
		@Override
		public final String toString() {
			return FutureCallbackRunner.class.getSimpleName() + ',' + this.callback;
		}
	}
}
