// Stand-in for the engine's API definition beans (stubs/): the engine itself can't be had here.
package io.toro.gloop.api.rest;

public class Path {

    private String path;
    private String summary;
    private String description;
    private Operation get;
    private Operation put;
    private Operation post;
    private Operation delete;
    private Operation options;
    private Operation head;
    private Operation patch;
    private Operation trace;

    public String getPath() { return path; }

    public void setPath(String path) { this.path = path; }

    public String getSummary() { return summary; }

    public void setSummary(String summary) { this.summary = summary; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public Operation getGet() { return get; }

    public void setGet(Operation get) { this.get = get; }

    public Operation getPut() { return put; }

    public void setPut(Operation put) { this.put = put; }

    public Operation getPost() { return post; }

    public void setPost(Operation post) { this.post = post; }

    public Operation getDelete() { return delete; }

    public void setDelete(Operation delete) { this.delete = delete; }

    public Operation getOptions() { return options; }

    public void setOptions(Operation options) { this.options = options; }

    public Operation getHead() { return head; }

    public void setHead(Operation head) { this.head = head; }

    public Operation getPatch() { return patch; }

    public void setPatch(Operation patch) { this.patch = patch; }

    public Operation getTrace() { return trace; }

    public void setTrace(Operation trace) { this.trace = trace; }
}
