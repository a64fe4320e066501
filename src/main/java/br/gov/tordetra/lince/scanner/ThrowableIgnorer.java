/*
 * A reusable one-argument function that ignores its argument, including throwables, and always
 * returns Unit.
 */
package br.gov.tordetra.lince.scanner;

import q8.Unit;

import y8.Function1;

import z8.Lambda;

public final class ThrowableIgnorer extends Lambda implements Function1 {
    public static final ThrowableIgnorer INSTANCE = new ThrowableIgnorer();

    public ThrowableIgnorer() {
        super(1);
    }

    @Override
    public final Object invoke(Object obj) {
        return Unit.INSTANCE;
    }
}
