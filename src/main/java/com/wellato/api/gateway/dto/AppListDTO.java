package com.wellato.api.gateway.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/*
    AppListDTO basically contains list of AppDTO. Also there's field 'count'
    which has total number of apps followed by the list of apps.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppListDTO {

    /**
     * These defaults mean a response without "content" or "count" yields an empty list and zero
     * instead of null.
     */
    private List<AppDTO> appDTOList = new ArrayList<>();
    private Integer count = 0;

    public List<AppDTO> getAppDTOList() {
        return appDTOList;
    }

    /**
     * The JSON array arrives under "content", while "count" binds by setter name; unknown fields
     * are ignored.
     */
    @JsonProperty("content")
    public void setAppDTOList(List<AppDTO> appDTOList) {
        this.appDTOList = appDTOList;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
