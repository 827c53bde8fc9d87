// Stand-in for com.contrarywind.interfaces.IPickerViewData of Android-PickerView's wheel library
// (com.contrarywind), which no registry here serves. An item that implements it is shown in the
// option picker by getPickerViewText(); any other item by toString().
package com.contrarywind.interfaces;

public interface IPickerViewData {
    String getPickerViewText();
}
