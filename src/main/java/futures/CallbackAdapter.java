package futures;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/** Seta o resultado do mapeamento entrante no callback especificado para o {@link CallbackToFutureAdapter.Completer fornecedor de conteúdo}. */
public final class CallbackAdapter
		implements FutureCallback< Object > {

	/** Listener do mapeamento. */
	public final CallbackToFutureAdapter.Completer listener;

	/** Mapeador a ser aplicado. */
	public final o.a_2 mapper;

	/**
	 * Cria un adaptador para mapeamento.
	 *
	 * @param listener
	 * 	Listener do mapeamento.
	 */
	public CallbackAdapter( final CallbackToFutureAdapter.Completer listener ) {
		// The identity mapper forwards values unchanged.
		this.mapper = Futures.IDENTITY_FUNCTION;
		this.listener = listener;
	}

	/** {@inheritDoc} */
	@Override
	public final void onSuccess( final Object value ) {
		try {
			this.listener.set( this.mapper.b_4( value ) );
		} catch ( final Throwable th ) {
			this.listener.setException( th );
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void onFailure( final Throwable th ) {
		this.listener.setException( th );
	}
}
