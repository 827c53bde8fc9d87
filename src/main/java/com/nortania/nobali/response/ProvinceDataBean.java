/*
 * Three-level region list for an address picker: each province holds its cities and each city
 * holds its counties. Each level returns its name as the text shown in the picker.
 */
package com.nortania.nobali.response;

import com.contrarywind.interfaces.IPickerViewData;

import java.util.List;

/**
 * 省市区三级数据
 */
public class ProvinceDataBean extends BaseResponse {

    /**
     * Provinces in the order the response gives them; picker positions are indexes into this list.
     */
    private List<ProvinceBean> result;

    public List<ProvinceBean> getResult() {
        return result;
    }

    /*省*/
    public static class ProvinceBean implements IPickerViewData {
        private String areaId;
        private String areaName;
        /**
         * Picker column two reads the chosen province's cities.
         */
        private List<CityBean> cities;

        public String getAreaId() {
            return areaId;
        }

        public String getAreaName() {
            return areaName;
        }

        public List<CityBean> getCities() {
            return cities;
        }

        //选择器显示的文字
        @Override
        public String getPickerViewText() {
            return areaName;
        }
    }

    /*市*/
    public static class CityBean implements IPickerViewData {
        private String areaId;
        private String areaName;
        /**
         * Picker column three reads the chosen city's counties.
         */
        private List<AreaBean> counties;

        public String getAreaId() {
            return areaId;
        }

        public String getAreaName() {
            return areaName;
        }

        public List<AreaBean> getCounties() {
            return counties;
        }

        @Override
        public String getPickerViewText() {
            return areaName;
        }
    }

    /*区县*/
    public static class AreaBean implements IPickerViewData {
        /**
         * Counties are the last level and have no children.
         */
        private String areaId;
        private String areaName;

        public String getAreaId() {
            return areaId;
        }

        public String getAreaName() {
            return areaName;
        }

        @Override
        public String getPickerViewText() {
            return areaName;
        }
    }
}
