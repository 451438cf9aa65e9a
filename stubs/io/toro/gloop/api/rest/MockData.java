// Stand-in for the engine's API definition beans (stubs/): the engine itself can't be had here.
package io.toro.gloop.api.rest;

/** Mock content and the form it is written in. */
public class MockData {

    public enum MockDataType {
        TEXT,
        JSON,
        XML,
        YAML,
        GLOOVY,
        RANDOMIZE
    }

    private String mockData;
    private MockDataType mockDataType;

    public String getMockData() { return mockData; }

    public void setMockData(String mockData) { this.mockData = mockData; }

    public MockDataType getMockDataType() { return mockDataType; }

    public void setMockDataType(MockDataType mockDataType) { this.mockDataType = mockDataType; }
}
