/*
 * Plain holder for one entry of a printer's job queue: URI, job id, name, owner, state, state
 * reasons, supported operations and date. Nothing is validated or derived, and each setter stores
 * its argument as given. The list setters keep the caller's list reference, so later changes to
 * that list show through the getters.
 */
package com.pelsatia.publishermobile.models;

import java.util.Date;
import java.util.List;

public class PrintJobInQueue{
    private String _uri;
    private String _jobId;

    private String _name;
    private String _owner;
    private List<String> _operationSupported;
    /**
     * Both lists hold plain strings and stay null until their setters are called.
     */
    private List<String> _stateReason;
    private String _state;
    private Date _date;

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getOwner() {
        return _owner;
    }

    public void setOwner(String owner) {
        this._owner = owner;
    }

    public List<String> getOperationSupported() {
        return _operationSupported;
    }

    public void setOperationSupported(List<String> operationSupported) {
        this._operationSupported = operationSupported;
    }

    public List<String> getStateReason() {
        return _stateReason;
    }

    public void setStateReason(List<String> stateReason) {
        this._stateReason = stateReason;
    }

    public String getState() {
        return _state;
    }

    public void setState(String state) {
        this._state = state;
    }
    public Date getDate() {
        return _date;
    }

    public void setDate(Date date) {
        _date=date;
    }

    public String getUri() {
        return _uri;
    }

    public void setUri(String uri) {
        _uri = uri;
    }

    public String getJobId() {
        return _jobId;
    }

    public void setJobId(String _jobId) {
        this._jobId = _jobId;
    }
}
