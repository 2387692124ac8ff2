package com.janoside.hash;

public interface Hasher<I, O> {

    O hash(I input);
}
