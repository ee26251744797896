/*
 * Single-method consumer that receives one value, such as a connected billing service.
 */
package com.dranevan.SabbathSchoolAudio.billing;

public interface Callback<T> {
    void accept(T t);
}
