package es.telsato.ZGZsidustaxi4you.entities;

/**
 * Plain answer of AppCancelSearching and AppCancelBookTaxi.
 */
public class SidusAppResponseEntity {
    public String answerMessage = "";
    public String errorMessage = "";
}
