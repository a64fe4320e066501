package futures;

import java.util.concurrent.ExecutionException;

import androidx.annotation.Nullable;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Uma função de conversão assíncrona de um valor de entrada para um {@link ListenableFuture futuro} do valor de saída.
 *
 * @param <I>
 * 	Tipo de entrada.
 * @param <O>
 * 	Tipo de saída.
 */
@FunctionalInterface
public interface AsyncFunction< I, O > {

	/**
	 * Converte um valor de entrada em um {@link ListenableFuture futuro} do valor de saída.
	 *
	 * @param input
	 * 	Entrada.
	 *
	 * @return Futuro da saída.
	 *
	 * @throws ExecutionException
	 * 	Se há uma exceção na entrada.
	 * @throws InterruptedException
	 * 	Se o fluxo é interrompido.
	 */
	@Nullable
	ListenableFuture< O > apply( @Nullable final I input ) throws InterruptedException, ExecutionException;
}
