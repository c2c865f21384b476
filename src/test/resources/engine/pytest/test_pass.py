def test_add():
    assert 1 + 1 == 2


def test_upper():
    assert "a".upper() == "A"
