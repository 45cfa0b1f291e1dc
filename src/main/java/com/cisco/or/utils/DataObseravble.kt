/*
 * Holds one observable string in a ViewModel; data(item) replaces it synchronously.
 */
package com.cisco.or.utils

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

open class DataObseravble : ViewModel() {
    val data: MutableLiveData<String> = MutableLiveData()

    fun data(item: String) {
        data.value= item
    }
}
