// Stand-in for the closed MTOP gateway SDK: marks a request object, whose public fields name the
// API (API_NAME, VERSION) and carry its parameters.
package mtopsdk.mtop.domain;

public interface IMTOPDataObject {
}
